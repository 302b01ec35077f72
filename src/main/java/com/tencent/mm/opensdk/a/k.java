/*
 * Background task that adds or replaces one pending record under the order key, prunes expired
 * entries and trims the map to eight before committing. Failures are only logged.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

final class k implements Runnable {
    final Context au;
    final String an;
    final String ax;
    final String av;
    final long aw;

    k(Context context, String type, long value, String partnerId, String key) {
        this.au = context;
        this.av = type;
        this.aw = value;
        this.ax = partnerId;
        this.an = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            SharedPreferences p = this.au.getSharedPreferences("wx_pay_report_pending", 0);
            JSONObject map = i.a(p);
            long now = System.currentTimeMillis();
            // The result is ignored because the map is written back regardless.
            i.a(map, now);
            JSONObject rec = new JSONObject();
            rec.put("t", this.av);
            rec.put("s", this.aw);
            // putOpt leaves out "p" when partnerId is null.
            rec.putOpt("p", this.ax);
            rec.put("w", now);
            // Replaces any existing record for this key, giving it a fresh write time.
            map.put(this.an, rec);
            i.access$700(map);
            // commit writes synchronously, which runs here on the executor thread.
            p.edit().putString("pending_map", map.toString()).commit();
        } catch (Throwable ea) {
            Log.w("MicroMsg.SDK.PayReport", "store save ex: " + ea.getMessage());
        }
    }
}

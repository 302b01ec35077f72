/*
 * Stand-in for the WeChat Open SDK's internal com.tencent.mm.opensdk.a.l, which no served SDK
 * ships: the store task that removes the pending pay-report record kept under outTradeNo when it
 * is of the given type, in the wx_pay_report_pending store that k writes and i trims.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

final class l implements Runnable {
    final Context au;
    final String an;
    final String av;

    l(Context context, String key, String type) {
        this.au = context;
        this.an = key;
        this.av = type;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            SharedPreferences p = this.au.getSharedPreferences("wx_pay_report_pending", 0);
            JSONObject map = i.a(p);
            boolean changed = i.a(map, System.currentTimeMillis());
            JSONObject rec = map.optJSONObject(this.an);
            // A record of another type under the same key stays.
            if (rec != null && this.av.equals(rec.optString("t", null))) {
                map.remove(this.an);
                changed = true;
            }
            if (changed) {
                p.edit().putString("pending_map", map.toString()).commit();
            }
        } catch (Throwable ea) {
            Log.w("MicroMsg.SDK.PayReport", "store remove ex: " + ea.getMessage());
        }
    }
}

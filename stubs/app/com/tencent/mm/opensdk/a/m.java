/*
 * Stand-in for the WeChat Open SDK's internal com.tencent.mm.opensdk.a.m, which no served SDK
 * ships: the store task that reads the pending pay-report record kept under outTradeNo in the
 * wx_pay_report_pending store (k writes it, i trims it) into an i.b and hands that to the
 * callback; an empty i.b when there is no unexpired record.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

final class m implements Runnable {
    final Context au;
    final String an;
    final i.a ay;

    m(Context context, String key, i.a callback) {
        this.au = context;
        this.an = key;
        this.ay = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        i.b record = new i.b();
        try {
            if (this.au != null && this.an != null && this.an.length() > 0) {
                SharedPreferences p = this.au.getSharedPreferences("wx_pay_report_pending", 0);
                JSONObject map = i.a(p);
                // Expired records are dropped from the store before the lookup.
                if (i.a(map, System.currentTimeMillis())) {
                    p.edit().putString("pending_map", map.toString()).commit();
                }
                JSONObject rec = map.optJSONObject(this.an);
                if (rec != null) {
                    record.J = rec.optString("t", null);
                    record.aq = rec.optLong("s", 0L);
                    record.partnerId = rec.optString("p", null);
                }
            }
        } catch (Throwable ea) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve ex: " + ea.getMessage());
        }
        try {
            if (this.ay != null) {
                this.ay.a(record);
            }
        } catch (Throwable cbEx) {
        }
    }
}

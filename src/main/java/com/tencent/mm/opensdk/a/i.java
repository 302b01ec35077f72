/*
 * Keeps a small map of pending payment-report records in SharedPreferences, keyed by order number,
 * and changes it only through tasks run on one background thread. The submit methods validate
 * input, switch to the application context and hand a task to the single-thread executor. Tasks
 * therefore run one at a time in submission order, and their read-modify-write of the stored JSON
 * does not interleave. Shared helpers parse the stored map, drop records older than ten minutes
 * and cap it at eight entries; k calls them in that order before writing back.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class i {
    /**
     * One worker thread, so tasks from all three submit methods run serially.
     */
    private static final ExecutorService at = Executors.newSingleThreadExecutor(new j());

    interface a {
        void a(b record);
    }

    /**
     * Default-constructed record: J and partnerId are null and aq is 0, as handed to the callback
     * when submission fails.
     */
    static final class b {
        String J;
        long aq;
        String partnerId = null;

        b() {
        }
    }

    i() {
    }

    /**
     * Never returns null: a missing, empty or unparsable "pending_map" string yields an empty
     * object.
     */
    static JSONObject a(SharedPreferences p) {
        try {
            String raw = p.getString("pending_map", null);
            if (raw != null && raw.length() > 0) {
                return new JSONObject(raw);
            }
        } catch (Throwable th) {
        }
        return new JSONObject();
    }

    static void a(Context context, String outTradeNo, a callback) {
        // Unlike the other submit methods, a null context is passed on as null rather than
        // rejected.
        Context appCtx = context != null ? c(context) : null;
        m task = new m(appCtx, outTradeNo, callback);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + ex.getMessage());
            // If the executor refuses the task, the callback still gets an empty record;
            // exceptions thrown by the callback are swallowed.
            try {
                b empty = new b();
                callback.a(empty);
            } catch (Throwable cbEx) {
            }
        }
    }

    static void a(Context context, String outTradeNo, String type) {
        // Silently ignores a null context, a null or empty order number, or a null type.
        if (context == null || outTradeNo == null || outTradeNo.length() == 0 || type == null) {
            return;
        }
        Context appCtx = c(context);
        l task = new l(appCtx, outTradeNo, type);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + ex.getMessage());
        }
    }

    static void a(Context context, String outTradeNo, String type, long value, String partnerId) {
        if (context == null || outTradeNo == null || outTradeNo.length() == 0 || type == null) {
            return;
        }
        Context appCtx = c(context);
        // Argument order differs from field order: k takes context, type, value, partnerId, then
        // the order key.
        k task = new k(appCtx, type, value, partnerId, outTradeNo);
        try {
            at.execute(task);
        } catch (Throwable ex) {
            Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + ex.getMessage());
        }
    }

    // Keeps at most 8 entries, dropping the ones with the oldest write time.
    static void access$700(JSONObject map) {
        // Each pass scans every record for the smallest "w". Non-object entries or ones without
        // "w" count as 0 and go first, and ties drop the first one met because the comparison is
        // strict. Ten entries take two passes.
        try {
            while (map.length() > 8) {
                long minTs = Long.MAX_VALUE;
                String oldestKey = null;
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    JSONObject r = map.optJSONObject(k);
                    long w = r != null ? r.optLong("w", 0L) : 0L;
                    if (w < minTs) {
                        minTs = w;
                        oldestKey = k;
                    }
                }
                // oldestKey stays null only if every "w" is Long.MAX_VALUE; returning here
                // prevents an endless loop.
                if (oldestKey == null) {
                    return;
                }
                map.remove(oldestKey);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns true when at least one record was removed.
     */
    static boolean a(JSONObject map, long now) {
        boolean changed = false;
        try {
            List<String> expired = new ArrayList<>();
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject rec = map.optJSONObject(k);
                long writeMs = rec != null ? rec.optLong("w", 0L) : 0L;
                // Expires records with no positive write time or older than 600000 ms (ten
                // minutes). For example, now 1,000,000 and w 300,000 differ by 700,000, so the
                // record expires.
                if (writeMs <= 0 || now - writeMs > 600000) {
                    expired.add(k);
                }
            }
            // Removal waits until the scan ends because changing the map while its key iterator is
            // live could break the iteration.
            for (String k2 : expired) {
                map.remove(k2);
                changed = true;
            }
        } catch (Throwable th) {
        }
        return changed;
    }

    /**
     * Falls back to the given context when getApplicationContext returns null or throws.
     */
    private static Context c(Context context) {
        try {
            Context appCtx = context.getApplicationContext();
            if (appCtx != null) {
                return appCtx;
            }
        } catch (Throwable th) {
        }
        return context;
    }
}

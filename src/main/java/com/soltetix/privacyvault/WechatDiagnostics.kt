/*
 * Records a capped, timestamped trail of WeChat login stages, taken from the Open SDK's log lines
 * and from explicit calls, into a JSON file. `initialize` must run first to set the output file
 * and install the log hook. `begin` opens a session, and `finish` closes it after the callback or
 * a local failure. Each recorded event rebuilds a full snapshot under the object's lock. A single
 * background thread writes only the newest snapshot.
 */
package com.soltetix.privacyvault

import android.content.Context
import com.tencent.mm.opensdk.utils.ILog
import com.tencent.mm.opensdk.utils.Log
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object WechatDiagnostics {
    /**
     * Once more than this many events are held, the oldest are dropped from the front.
     */
    private const val MAX_EVENTS = 40
    private val entries = ArrayList<JSONObject>()
    /**
     * A single daemon thread keeps file writes in order and never keeps the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { task -> Thread(task, "wechat-diagnostics").apply { isDaemon = true } }
    /**
     * Holds only the newest snapshot; older unwritten ones are replaced, not queued.
     */
    private var pendingWrite: Pair<File, String>? = null
    /**
     * Guarded by the object's lock; it is true while a drain task is scheduled or running.
     */
    private var writing = false
    private var file: File? = null
    @Volatile private var pending = false

    fun initialize(context: Context) {
        // Falls back to internal storage when external files are unavailable.
        file = File(context.getExternalFilesDir(null) ?: context.filesDir, "wechat-launch-diagnostics.json")
        // Every log level goes to the same matcher, and the tag is ignored.
        Log.setLogImpl(object : ILog {
            override fun v(tag: String, msg: String) { capture(msg) }
            override fun d(tag: String, msg: String) { capture(msg) }
            override fun i(tag: String, msg: String) { capture(msg) }
            override fun w(tag: String, msg: String) { capture(msg) }
            override fun e(tag: String, msg: String) { capture(msg) }
            // Maps Open SDK log lines to diagnostic stages.
            private fun capture(value: String) {
                // The first matching branch wins, so a line matching several patterns records only
                // one stage.
                when {
                    value.contains("getTokenFromWX , token is null") -> record("sdk_launch_token_missing")
                    value.contains("getTokenFromWX token is") -> {
                        val token = value.substringAfter("getTokenFromWX token is").trim()
                        // For "getTokenFromWX token is null", the trimmed text is "null", so the
                        // token counts as missing.
                        record(if (token.isBlank() || token == "null") "sdk_launch_token_missing" else "sdk_launch_token_present")
                    }
                    value.contains("getTokenFromWX fail") -> record("sdk_launch_token_failed")
                    value.contains("extra check fail") -> record("sdk_security_check_failed")
                    value.contains("send mm message") -> record("sdk_intent_sent")
                    value.contains("send fail") || value.contains("sendReq failed") -> record("sdk_send_failed")
                    value.contains("signature", true) && value.contains("fail", true) -> record("sdk_signature_failed")
                    value.contains("sendUsingPendingIntent") -> record("sdk_pending_intent")
                    value.contains("handleIntent fail") -> record("sdk_callback_rejected")
                }
            }
        })
    }

    @Synchronized
    fun begin() { entries.clear(); pending = true; record("begin") }
    /**
     * A code of -999 marks a failure before any callback. Clearing `pending` after recording keeps
     * this final event but drops later SDK lines.
     */
    @Synchronized fun finish(code: Int) { record(if (code == -999) "local_failure" else "callback", code); pending = false }

    @Synchronized
    fun record(stage: String, value: Int? = null) {
        // Outside a begin/finish session, only `begin` itself is recorded.
        if (!pending && stage != "begin") return
        val event = JSONObject().put("time", System.currentTimeMillis()).put("stage", stage)
        if (value != null) event.put("value", value)
        entries += event
        while (entries.size > MAX_EVENTS) entries.removeAt(0)
        // Before `initialize`, events stay in memory but nothing is written.
        val output = file ?: return
        pendingWrite = output to JSONObject().put("version", BuildConfig.VERSION_CODE).put("events", JSONArray(entries)).toString()
        // Schedules a drain task only when none is active, so one write task runs at a time.
        if (!writing) { writing = true; writer.execute(::writePending) }
    }

    private fun writePending() {
        while (true) {
            // Takes and clears the snapshot. With nothing left, it resets `writing` under the same
            // lock, so a concurrent `record` schedules a new task.
            val next = synchronized(this) { pendingWrite.also { pendingWrite = null } ?: run { writing = false; null } } ?: return
            // Write failures are ignored, and the loop moves on to the next snapshot.
            runCatching { next.first.writeText(next.second) }
        }
    }
}

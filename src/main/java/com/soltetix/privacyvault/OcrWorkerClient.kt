/*
 * Runs one image text-recognition request at a time in a separately bound service and returns JSON
 * results through deliver on the main looper. recognize takes a ticket from the gate, then on the
 * main looper creates a Job, arms a 55-second timeout and hands decoding to a single worker
 * thread, which checks the data URL, writes the bytes to a temp file, opens a read-only descriptor
 * and unlinks the file. Back on the main looper, bind starts the service, sends the descriptor
 * with a reply Messenger and waits for a matching answer. Every outcome ends in finish, which
 * releases the ticket, cancels the timeout, closes the descriptor and unbinds.
 */
package com.soltetix.privacyvault

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.util.Base64
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class OcrWorkerClient(
    private val context: Context,
    private val deliver: (JSONObject) -> Unit
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread and a queue of one: a running decode plus one waiting task fit, and a third
     * submission throws RejectedExecutionException, which recognize reports as a busy error.
     */
    private val io = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1)
    )
    private val gate = SingleRequestGate()
    @Volatile private var closed = false
    /**
     * The job currently owned by this client; finish and all callbacks compare against it, so
     * anything arriving for an older job is ignored.
     */
    private var active: Job? = null

    private class Job(val ticket: SingleRequestGate.Ticket) {
        val id get() = ticket.requestId
        var descriptor: ParcelFileDescriptor? = null
        var connection: ServiceConnection? = null
        var timeout: Runnable? = null
        var bound = false
    }

    fun recognize(id: String, image: String) {
        // Invalid ids and requests after close are dropped without any delivery.
        if (!ImageLimits.validRequestId(id) || closed) return
        val ticket = gate.acquire(id)
        // A null ticket is answered with an error, posted so deliver runs on the main looper and
        // is skipped if the client closed meanwhile.
        if (ticket == null) {
            main.post {
                if (!closed) deliver(error(id, "已有照片正在识别，请稍候"))
            }
            return
        }
        main.post {
            // If the gate no longer reports this ticket as current, the request ends here without
            // creating a Job.
            if (!gate.isCurrent(ticket)) return@post
            val job = Job(ticket)
            active = job
            job.timeout = Runnable {
                finish(job, error(id, "文字识别超时，请重试或手动录入"))
            }
            // When the delay passes first, finish delivers a timeout error; an earlier finish
            // removes this callback.
            main.postDelayed(job.timeout!!, 55_000L)
            try {
                io.execute {
                    // Checked again on the worker because close or a cancel may have happened
                    // while the task waited in the queue.
                    if (!gate.isCurrent(ticket) || closed) return@execute
                    var descriptor: ParcelFileDescriptor? = null
                    var bytes: ByteArray? = null
                    try {
                        // Bounds the string length before any substring or decoding work.
                        if (image.length > 16_777_280) {
                            throw IllegalArgumentException("图片过大，请压缩后重试")
                        }
                        val marker = image.indexOf(',')
                        val mime = Regex("data:image/(jpeg|png|webp);base64")
                        // The comma must sit at index 1 to 63 and the prefix must match exactly,
                        // e.g. "data:image/png;base64,AAAA" has the comma at 21 and passes, while
                        // a gif prefix fails.
                        if (marker !in 1 until 64 || !mime.matches(image.substring(0, marker))) {
                            throw IllegalArgumentException("图片格式无效")
                        }
                        bytes = Base64.decode(
                            image.substring(marker + 1), Base64.NO_WRAP
                        )
                        // Decoded data must hold at least one byte and stay below MAX_FILE_BYTES.
                        require(bytes.size in 1 until OcrWorkerService.MAX_FILE_BYTES) { "图片大小无效" }
                        val file = File.createTempFile("ocr-input-", ".tmp", context.cacheDir)
                        try {
                            file.outputStream().use { it.write(bytes) }
                            descriptor = ParcelFileDescriptor.open(
                                file, ParcelFileDescriptor.MODE_READ_ONLY
                            )
                        } catch (e: Throwable) {
                            // The temp file must not remain in the cache after a failed hand-off
                            check(file.delete()) { "无法清理识别临时文件" }
                            throw e
                        }
                        // The open descriptor keeps the data readable after the file is unlinked
                        check(file.delete()) { "无法清理识别临时文件" }
                    } catch (e: Throwable) {
                        // Any failure in this block leaves descriptor null, so the specific
                        // message is not delivered and the generic read error below is used
                        // instead.
                        descriptor?.close(); descriptor = null
                    } finally {
                        // The decoded copy is zeroed on every path, success or failure.
                        bytes?.fill(0)
                    }
                    val opened = descriptor
                    if (opened == null) {
                        main.post {
                            finish(job, error(id, "无法读取图片，请重新选择或裁剪后重试"))
                        }
                        return@execute
                    }
                    main.post {
                        // The job may have timed out or been cancelled during decoding; no Job
                        // owns the descriptor then, so it is closed here.
                        if (active != job || closed) {
                            opened.close()
                        } else {
                            job.descriptor = opened
                            bind(job)
                        }
                    }
                }
            } catch (e: RejectedExecutionException) {
                finish(job, error(id, "上一张照片尚在清理，请稍后重试"))
            }
        }
    }

    private fun bind(job: Job) {
        // Replies are handled only while this job is active; every message is reported as
        // consumed.
        val callback = Handler(Looper.getMainLooper()) { message ->
            if (active == job && message.what == OcrWorkerService.MSG_RESULT) {
                try {
                    val result = message.data.getString("result")
                        ?: error("Missing OCR result")
                    // An oversized result, bad JSON or a requestId other than this job's all end
                    // as the same invalid-result error.
                    require(result.length <= OcrWorkerService.MAX_RESPONSE_CHARS)
                    val json = JSONObject(result)
                    require(json.optString("requestId") == job.id)
                    finish(job, json)
                } catch (e: Exception) {
                    finish(job, error(job.id, "识别结果无效，请重试"))
                }
            }
            true
        }
        val reply = Messenger(callback)
        job.connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                if (active != job || closed) return
                try {
                    val messenger = Messenger(service)
                    val request = Message.obtain(
                        null, OcrWorkerService.MSG_RECOGNIZE
                    ).apply {
                        replyTo = reply
                        data = Bundle().apply {
                            putString("requestId", job.id)
                            putParcelable("image", job.descriptor)
                        }
                    }
                    messenger.send(request)
                    // The local descriptor is closed right after send so this process keeps no
                    // copy beyond the call.
                    job.descriptor?.close(); job.descriptor = null
                } catch (e: Exception) {
                    finish(job, error(job.id, "无法启动识别，请重试"))
                }
            }
            override fun onServiceDisconnected(name: ComponentName) =
                finish(job, error(job.id, "识别组件异常，请重试或手动录入"))
            override fun onBindingDied(name: ComponentName) =
                finish(job, error(job.id, "识别组件已退出，请重试"))
            override fun onNullBinding(name: ComponentName) =
                finish(job, error(job.id, "识别组件暂不可用"))
        }
        try {
            val intent = Intent(context, OcrWorkerService::class.java)
            // On API 29 and later each request binds a new isolated instance named "ocr_" plus 32
            // hex characters; older versions use a plain bindService.
            job.bound = if (Build.VERSION.SDK_INT >= 29) {
                val instance = UUID.randomUUID().toString().replace("-", "")
                context.bindIsolatedService(intent, Context.BIND_AUTO_CREATE,
                    "ocr_$instance", context.mainExecutor, job.connection!!)
            } else {
                context.bindService(intent, job.connection!!,
                    Context.BIND_AUTO_CREATE)
            }
            // A false return means no connection will arrive, so the job is ended at once.
            if (!job.bound) finish(job, error(job.id, "无法启动识别，请重试"))
        } catch (e: Exception) {
            finish(job, error(job.id, "无法启动识别，请重试"))
        }
    }

    private fun finish(job: Job, result: JSONObject?) {
        // Makes finish run once per job: a timeout firing after a result, or a disconnect after
        // unbinding, returns here without a second delivery.
        if (active != job) return
        active = null
        gate.release(job.ticket)
        job.timeout?.let { main.removeCallbacks(it) }
        runCatching { job.descriptor?.close() }
        job.descriptor = null
        if (job.bound) {
            job.bound = false
            // Wrapped because unbindService throws IllegalArgumentException when the connection is
            // not registered.
            runCatching { context.unbindService(job.connection!!) }
        }
        // close passes a null result to tear down without delivering.
        if (!closed && result != null) deliver(result)
    }

    /**
     * Only the active job with the same id is cancelled; any other id does nothing.
     */
    fun cancel(id: String) {
        main.post {
            active?.takeIf { it.id == id }?.let {
                finish(it, error(id, "识别已取消"))
            }
        }
    }

    fun cancelAll() {
        main.post {
            active?.let { finish(it, error(it.id, "账号已切换，识别已取消")) }
        }
    }

    /**
     * closed is set before the post, so queued posts, the worker and callbacks stop delivering;
     * teardown then runs on the main looper after work posted earlier.
     */
    override fun close() {
        closed = true
        gate.close()
        main.post {
            active?.let { finish(it, null) }
            io.shutdownNow()
        }
    }

    /**
     * Builds the failure shape every error path delivers: requestId, success false and a
     * user-facing message.
     */
    private fun error(id: String, message: String) = JSONObject()
        .put("requestId", id).put("success", false).put("error", message)
}

/*
 * Runs image text recognition in a bound service that handles one request at a time over a
 * Messenger. The main-looper handler validates each MSG_RECOGNIZE message, claims the accepted
 * flag and passes the image descriptor to a single-thread executor. The worker checks the file
 * size, reads the bounds, decodes a sampled bitmap, runs recognition and replies with MSG_RESULT
 * carrying a JSON string tagged with the requestId. The accepted flag is the only state the
 * handler and the worker share, and the worker clears it before it replies.
 */
package com.soltetix.privacyvault

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class OcrWorkerService : Service() {
    companion object {
        internal const val MSG_RECOGNIZE = 1
        internal const val MSG_RESULT = 2
        internal const val MAX_FILE_BYTES = 12582913L
        private const val MAX_DECODED_PIXELS = 4194304L
        internal const val MAX_RESPONSE_CHARS = 98304
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set while a request is in flight. compareAndSet lets one request through until the worker
     * clears the flag, so a request that arrives meanwhile gets no reply.
     */
    private val accepted = AtomicBoolean(false)

    private val receiver = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what != MSG_RECOGNIZE) return@Handler true
        val replyTo = message.replyTo ?: return@Handler true
        val requestId = message.data.getString("requestId").orEmpty()
        val image = message.data.getParcelable<ParcelFileDescriptor>("image") ?: return@Handler true
        // A rejected request still has its descriptor closed here, because the worker never takes
        // it over.
        if (!ImageLimits.validRequestId(requestId) || !accepted.compareAndSet(false, true)) {
            image.close(); return@Handler true
        }
        executor.execute {
            val response = try {
                image.use {
                    val size = it.statSize
                    // statSize is -1 when the size is unknown, so pipes and empty files fail here,
                    // as do files of MAX_FILE_BYTES or more.
                    require(size in 1 until MAX_FILE_BYTES) { "图片大小无效" }
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This bounds-only pass fills outWidth and outHeight without allocating
                    // pixels, so the sample size is chosen before any real decode.
                    BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, bounds)
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = ImageLimits.sampleSize(bounds.outWidth, bounds.outHeight)
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    val bitmap = BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                        ?: error("无法读取图片")
                    try {
                        // The check runs on the decoded result, and the product is taken as Long
                        // so that, for example, 70000 by 70000 cannot overflow Int.
                        require(bitmap.width.toLong() * bitmap.height <= MAX_DECODED_PIXELS) {
                            "图片尺寸过大"
                        }
                        PaddleOcr(applicationContext).use { ocr -> ocr.recognize(bitmap) }.put("success", true)
                    } finally { bitmap.recycle() }
                }
            } catch (_: OutOfMemoryError) {
                JSONObject().put("success", false).put("error", "图片识别内存不足，请裁剪后重试")
            } catch (_: Throwable) {
                JSONObject().put("success", false).put("error", "图片识别未完成，请重试或手动录入")
            }
            response.put("requestId", requestId)
            var responseText = response.toString()
            // An oversized reply is swapped for a short failure that keeps the requestId, which
            // keeps the Bundle small.
            if (responseText.length > MAX_RESPONSE_CHARS) {
                responseText = JSONObject().put("requestId", requestId).put("success", false)
                    .put("error", "识别内容过多，请分区域识别")
                    .toString()
            }
            // The flag is cleared before sending, so the client may submit the next request as
            // soon as the reply arrives.
            accepted.set(false)
            try {
                replyTo.send(Message.obtain(null, MSG_RESULT).apply {
                    data = Bundle().apply { putString("result", responseText) }
                })
            } catch (_: RemoteException) {}
        }
        true
    })

    override fun onBind(intent: Intent): IBinder = receiver.binder
    /**
     * Ends the whole process once the last client unbinds, along with any recognition still
     * running on the executor.
     */
    override fun onUnbind(intent: Intent): Boolean { Process.killProcess(Process.myPid()); return false }
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
}

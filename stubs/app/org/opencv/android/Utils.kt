// Stand-in for OpenCV's Android helper Utils (the Android AAR's natives cannot load on the JVM):
// copies a Bitmap's pixels into an RGBA 8UC4 Mat of openpnp's desktop build, as the Android
// helper does (alpha stays premultiplied).
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, color ->
            val alpha = color ushr 24
            for (channel in 0..2) bytes[i * 4 + channel] = ((color shr (16 - 8 * channel) and 255) * alpha / 255).toByte()
            bytes[i * 4 + 3] = alpha.toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }
}

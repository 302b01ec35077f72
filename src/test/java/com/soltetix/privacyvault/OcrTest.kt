/*
 * Runs text recognition end to end through PageSession on a generated two-line PNG. It checks the
 * text and block geometry of a result, the refusal of a second request while one is busy, and the
 * errors for timeout, cancel and non-image data. It also checks ImageLimits' sample sizes and
 * request-id rules directly.
 */
package com.soltetix.privacyvault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OcrTest {
  /** A PNG data URL of two printed lines. */
  private fun photo(): String {
    // A white 640x200 bitmap with 44-pixel black text, baselines at y=85 and y=156 and both lines
    // starting at x=44.
    val bitmap = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f }
    canvas.drawText("Bank card", 44f, 85f, paint)
    canvas.drawText("6222 0210 8888", 44f, 156f, paint)
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
  }

  /**
   * The last OCR event for the given request id; earlier events for the same id are ignored.
   */
  private fun PageSession.ocr(id: String): JSONObject =
    pageMessages("ocr").map { it.getJSONObject("event") }.last { it.getString("requestId") == id }

  @Test
  fun recognizesPhotoInWorkerAndRefusesSecondWhileBusy() {
    val page = PageSession()
    val image = photo()
    page.ok("recognize", "id" to "a", "image" to image)
    // Posted while "a" runs; the host then settles until a's event is in.
    page.ok("recognize", "id" to "b", "image" to image)
    assertEquals("已有照片正在识别，请稍候", page.ocr("b").getString("error"))
    val result = page.ocr("a")
    assertTrue(result.toString(), result.getBoolean("success"))
    val lines = result.getString("text").split("\n")
    assertEquals(result.toString(), 2, lines.size)
    assertTrue(lines[0], lines[0].contains("Bank"))
    // Spaces are stripped, so only the digits must be recognized correctly, not the gaps between
    // them.
    assertEquals("622202108888", lines[1].replace(" ", ""))
    val blocks = result.getJSONArray("blocks")
    val first = blocks.getJSONObject(0)
    val second = blocks.getJSONObject(1)
    // The first block starts near x=44 and lies wholly above the second, so blocks come top to
    // bottom.
    assertTrue(first.getDouble("left") in 30.0..60.0 && first.getDouble("bottom") < second.getDouble("top"))
    // The longer second line reaches further right and stays inside the 200-pixel height.
    assertTrue(second.getDouble("right") > first.getDouble("right") && second.getDouble("bottom") <= 200.0)
  }

  @Test
  fun timeoutCancelAndNotAnImageEndTheRequestWithAnError() {
    val page = PageSession()
    page.ok("recognize", "id" to "slow", "image" to photo())
    // Advancing 55 seconds of main-looper time is enough for the timeout error to be sent.
    ShadowLooper.idleMainLooper(55, TimeUnit.SECONDS)
    page.device.settle()
    assertEquals("文字识别超时，请重试或手动录入", page.ocr("slow").getString("error"))
    page.ok("recognize", "id" to "c", "image" to photo())
    page.ok("ocrCancel", "id" to "c")
    assertEquals("识别已取消", page.ocr("c").getString("error"))
    // A data URL whose type is not an image must fail with the read error rather than with a
    // result.
    page.ok("recognize", "id" to "d", "image" to "data:text/plain;base64,5LiN5piv5Zu+54mH")
    page.device.settle()
    assertEquals("无法读取图片，请重新选择或裁剪后重试", page.ocr("d").getString("error"))
    assertFalse(page.pageMessages("ocr").any { it.getJSONObject("event").optBoolean("success") })
  }

  @Test
  fun imageLimits() {
    // 2048 on each side needs no sampling, and one pixel more on either side halves the size. At
    // 8000 wide the factor is 4, and negative sizes are refused.
    assertEquals(1, ImageLimits.sampleSize(2048, 2048))
    assertEquals(2, ImageLimits.sampleSize(2049, 100))
    assertEquals(2, ImageLimits.sampleSize(3000, 2000))
    assertEquals(4, ImageLimits.sampleSize(8000, 1000))
    assertThrows(IllegalArgumentException::class.java) { ImageLimits.sampleSize(-1, -1) }
    assertTrue(ImageLimits.validRequestId("photo_1-a"))
    // Too long (121 characters), empty and path-like ids are all rejected.
    assertFalse(ImageLimits.validRequestId("a".repeat(121)) || ImageLimits.validRequestId("") || ImageLimits.validRequestId("../a"))
  }
}

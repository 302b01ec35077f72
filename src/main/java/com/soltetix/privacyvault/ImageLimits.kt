/*
 * Picks a power-of-two downsampling factor for decoding large images, and checks the format of
 * request ids.
 */
package com.soltetix.privacyvault

object ImageLimits {
  fun sampleSize(width: Int, height: Int, maxSide: Int = 2048, maxPixels: Long = 4_194_304): Int {
    require(width in 1..100_000 && height in 1..100_000 && maxSide > 0 && maxPixels > 0) { "图片尺寸无效" }
    var sample = 1
    // Rounded-up division gives each side's decoded size. For 5000x3000 with the defaults, factor
    // 2 still leaves 2500 > 2048, while factor 4 gives 1250x750 = 937,500 pixels, so it returns 4.
    while (
      (width.toLong() + sample - 1) / sample > maxSide ||
      (height.toLong() + sample - 1) / sample > maxSide ||
      ((width.toLong() + sample - 1) / sample) *
      ((height.toLong() + sample - 1) / sample) > maxPixels
    ) sample *= 2
    return sample
  }

  fun validRequestId(value: String): Boolean =
    value.length in 1..120 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }
}

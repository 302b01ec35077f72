/*
 * Reads text from a bitmap in two stages with ONNX Runtime and OpenCV. A detection model's
 * probability map is thresholded into contours and turned into four-corner boxes, and a
 * recognition model reads each warped box crop by greedy CTC decoding over a character list loaded
 * from assets. recognize drives the flow: it converts the bitmap, detects boxes, may turn the page
 * and detect again, and reads each line, retrying weak lines upside down. It then sorts lines into
 * reading order and builds JSON. Both sessions and the key list are built once, shared by every
 * call, and freed by close.
 */
package com.soltetix.privacyvault

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock

import java.nio.FloatBuffer

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Holds two native sessions, so callers must call close when done; recognize is synchronized, so
 * calls on one instance run one at a time.
 */
class PaddleOcr(context: Context) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val det: OrtSession
    private val rec: OrtSession
    /**
     * Character table for CTC decoding: index 0 is an empty blank, the asset lines follow, and a
     * space is last; its size must match the class count the recognition model outputs.
     */
    private val keys: List<String>

    init {
        // OpenCV's native code must be loaded before any Mat is created below.
        if (!OpenCVLoader.initLocal()) throw IllegalStateException("文字识别组件初始化失败")
        val assets = context.applicationContext.assets
        keys = listOf("") + assets.open("ocr/keys.txt").bufferedReader().use { it.readLines() } + listOf(" ")
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setInterOpNumThreads(1)
            setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
            setCPUArenaAllocator(false)
        }
        // If the recognition session fails to build, the detection session is closed before
        // rethrowing, and the options are closed on every path.
        try {
            det = env.createSession(assets.open("ocr/PP-OCRv6_det_small.onnx").use { it.readBytes() }, options)
            try {
                rec = env.createSession(assets.open("ocr/PP-OCRv6_rec_small.onnx").use { it.readBytes() }, options)
            } catch (error: Throwable) {
                det.close()
                throw error
            }
        } finally {
            options.close()
        }
    }

    @Synchronized
    fun recognize(bitmap: Bitmap): JSONObject {
        // The limit is 4,194,304 pixels: 2048x2048 passes, 2049x2048 is rejected.
        require(!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0 && bitmap.width.toLong() * bitmap.height <= 1024 * 1024 * 4) { "图片尺寸过大" }
        // The 50-second budget is checked only before each line is read, not during detection.
        val deadline = SystemClock.elapsedRealtime() + 50_000L
        val image = Mat()
        try {
            Utils.bitmapToMat(bitmap, image)
            // bitmapToMat yields RGBA, but tensor copies exactly three bytes per pixel, so the
            // alpha channel must be dropped here.
            Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2BGR)
            var boxes = detect(image)
            // Mostly tall boxes: the page is probably turned sideways
            if (boxes.size > 2 && boxes.count { distance(it[0], it[3]) > distance(it[0], it[1]) * 1.5 } > boxes.size / 2) {
                Core.rotate(image, image, Core.ROTATE_90_COUNTERCLOCKWISE)
                boxes = detect(image)
            }
            val lines = boxes.mapNotNull { box ->
                if (Thread.currentThread().isInterrupted || SystemClock.elapsedRealtime() >= deadline) throw IllegalStateException("识别超时，请分区域识别")
                val crop = crop(image, box)
                try {
                    var result = recognizeLine(crop)
                    var flipped = false
                    // Low confidence: try the line upside down
                    if (result.second < 0.8) {
                        // The crop is turned in place; if the retry scores lower, it stays turned
                        // but is released anyway.
                        Core.rotate(crop, crop, Core.ROTATE_180)
                        val rotated = recognizeLine(crop)
                        if (rotated.second > result.second) {
                            flipped = true
                            result = rotated
                        }
                    }
                    // Lines that decode to blank text are dropped entirely.
                    if (result.first.isBlank()) null else Line(result.first, result.second, box, flipped)
                } finally {
                    crop.release()
                }
            }.sortedBy { line -> line.points.minOf { it.y } }.toMutableList()
            // When most lines read better upside down, every point is mirrored through the image
            // centre, i.e. mapped into the frame of the page turned 180 degrees. Sorting then
            // follows the upright reading order, and the returned coordinates are in that turned
            // frame.
            if (lines.size > 2 && lines.count { it.flipped } > lines.size / 2) {
                lines.forEach { line ->
                    line.points.forEach { point ->
                        point.x = image.cols() - 1 - point.x
                        point.y = image.rows() - 1 - point.y
                    }
                }
                // After mirroring, the old top-left corner sits bottom-right, so the corners are
                // reordered before the y sort and the row pass below.
                lines.indices.forEach { lines[it] = lines[it].copy(points = order(lines[it].points)) }
                lines.sortBy { line -> line.points.minOf { it.y } }
            }
            // Lines on the same row are ordered left to right
            for (i in lines.indices) {
                var j = i
                // Insertion pass on the y-sorted list: a line whose top-left y is within 10 pixels
                // of its neighbour's moves left past it when its x is smaller. Example: (x 300, y
                // 100) followed by (x 20, y 104) are swapped.
                while (j > 0 && abs(lines[j].points[0].y - lines[j - 1].points[0].y) < 10.0 && lines[j].points[0].x < lines[j - 1].points[0].x) {
                    lines[j] = lines[j - 1].also { lines[j - 1] = lines[j] }
                    j--
                }
            }
            val blocks = JSONArray()
            lines.forEach { line ->
                blocks.put(
                    JSONObject()
                        .put("text", line.text)
                        .put("confidence", line.score)
                        .put("left", line.points.minOf { it.x })
                        .put("top", line.points.minOf { it.y })
                        .put("right", line.points.maxOf { it.x })
                        .put("bottom", line.points.maxOf { it.y })
                )
            }
            return JSONObject()
                .put("text", lines.joinToString("\n") { it.text })
                .put("blocks", blocks)
                .put("model", "PP-OCRv6_small")
        } finally {
            image.release()
        }
    }

    private fun detect(image: Mat): List<Array<Point>> {
        // Scale so the short side reaches 736 unless the long side would pass 2000; small images
        // are enlarged. Each side is rounded to a multiple of 32, at least 32. Example: 1000 rows
        // by 1600 columns gives ratio 0.736, so the input is 736 high by 1184 wide.
        val ratio = minOf(736.0 / minOf(image.rows(), image.cols()), 2000.0 / maxOf(image.rows(), image.cols()))
        val height = maxOf(32, ((image.rows() * ratio / 32).roundToInt()) * 32)
        val width = maxOf(32, ((image.cols() * ratio / 32).roundToInt()) * 32)
        tensor(image, width, height).use { input ->
            det.run(mapOf("x" to input)).use { output ->
                val tensor = output[0] as OnnxTensor
                val shape = tensor.info.shape
                // The map must be 1x1xHxW with both sides at most 2048, which bounds the array
                // read next.
                if (!(shape.size == 4 && shape[0] == 1L && shape[1] == 1L && shape[2] in 1..2048 && shape[3] in 1..2048)) {
                    throw IllegalStateException("识别模型输出无效")
                }
                val mapHeight = shape[2].toInt()
                val mapWidth = shape[3].toInt()
                val values = FloatArray(mapHeight * mapWidth).also { tensor.floatBuffer.get(it) }
                val mask = Mat(mapHeight, mapWidth, CvType.CV_8UC1)
                val contours = ArrayList<MatOfPoint>()
                val hierarchy = Mat()
                try {
                    // Map values above 0.3 become foreground in the binary mask that contours are
                    // traced on.
                    mask.put(0, 0, ByteArray(values.size) { if (values[it] > 0.3f) 255.toByte() else 0 })
                    Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
                    if (contours.size > 1000) throw IllegalStateException("图片内容过多，请裁剪后识别")
                    return contours.take(1000).mapNotNull { contour ->
                        val points = contour.toArray()
                        val source = MatOfPoint2f(*points)
                        val rect = try {
                            Imgproc.minAreaRect(source)
                        } finally {
                            source.release()
                        }
                        // Regions whose rotated rectangle is under 3 map pixels on either side are
                        // discarded.
                        if (minOf(rect.size.width, rect.size.height) < 3.0) return@mapNotNull null
                        // Mean probability inside the contour
                        val score = Mat.zeros(mapHeight, mapWidth, CvType.CV_8UC1).let { area ->
                            try {
                                Imgproc.fillPoly(area, listOf(contour), Scalar(255.0))
                                val box = Imgproc.boundingRect(contour)
                                var sum = 0.0
                                var count = 0
                                val row = ByteArray(box.width)
                                for (y in box.y until box.y + box.height) {
                                    area.get(y, box.x, row)
                                    for (x in row.indices) if (row[x].toInt() != 0) {
                                        sum += values[y * mapWidth + box.x + x]
                                        count++
                                    }
                                }
                                sum / maxOf(1, count)
                            } finally {
                                area.release()
                            }
                        }
                        // Regions whose mean probability is under 0.5 are discarded.
                        if (score < 0.5) return@mapNotNull null
                        // Enlarge the box around the shrunk text region
                        val expand = 2 * (rect.size.width * rect.size.height * 1.6 / ((rect.size.width + rect.size.height) * 2))
                        rect.size.width += expand
                        rect.size.height += expand
                        val corners = Array(4) { Point() }.also { rect.points(it) }
                        // Corners are scaled from map size back to image size and clamped inside
                        // the image.
                        order(corners).map {
                            Point((it.x * image.cols() / mapWidth).coerceIn(0.0, image.cols() - 1.0), (it.y * image.rows() / mapHeight).coerceIn(0.0, image.rows() - 1.0))
                        }.toTypedArray()
                    }
                } finally {
                    contours.forEach { it.release() }
                    hierarchy.release()
                    mask.release()
                }
            }
        }
    }

    private fun recognizeLine(image: Mat): Pair<String, Double> {
        // Width keeps the aspect ratio at height 48, capped at 2048. Example: a 30-row, 300-column
        // crop gives 480; a 40x100 crop gives 120, padded to 320.
        val width = minOf(2048, maxOf(1, ceil(48.0 * image.cols() / image.rows()).toInt()))
        tensor(image, width, 48, maxOf(320, width)).use { input ->
            rec.run(mapOf("x" to input)).use { output ->
                val tensor = output[0] as OnnxTensor
                val shape = tensor.info.shape
                // The output must be 1 x time x classes, with classes equal to the key table size.
                if (!(shape.size == 3 && shape[0] == 1L && shape[1] in 1..4096 && shape[2] == keys.size.toLong())) {
                    throw IllegalStateException("识别模型输出无效")
                }
                val time = shape[1].toInt()
                val classes = shape[2].toInt()
                check(classes == keys.size)
                val buffer = tensor.floatBuffer
                val row = FloatArray(classes)
                val text = StringBuilder()
                var previous = -1
                var letters = 0
                var score = 0.0
                // Greedy CTC decoding: index 0 is the blank, repeats collapse
                repeat(time) {
                    buffer.get(row)
                    // Picks the highest-scoring class for this frame; on ties the lower index
                    // wins.
                    val next = (1 until classes).fold(0) { best, value -> if (row[value] > row[best]) value else best }
                    // Blanks are skipped and repeats collapse: frames a, a, blank, a decode to
                    // "aa".
                    if (next != 0 && next != previous) {
                        text.append(keys[next])
                        score += row[next]
                        letters++
                    }
                    previous = next
                }
                // The score is the mean of the winning values for emitted characters, or 0.0 if
                // none were emitted.
                return text.toString() to if (letters > 0) score / letters else 0.0
            }
        }
    }

    /**
     * Converts interleaved 8-bit BGR pixels into a 1x3xHxW float tensor, keeping BGR channel
     * order. Columns from width to paddedWidth stay 0.0, which is the normalized value of mid
     * grey.
     */
    private fun tensor(image: Mat, width: Int, height: Int, paddedWidth: Int = width): OnnxTensor {
        require(width > 0 && height > 0 && paddedWidth >= width && paddedWidth.toLong() * height <= 1024 * 1024 * 4)
        val resized = Mat()
        try {
            Imgproc.resize(image, resized, Size(width.toDouble(), height.toDouble()))
            val pixels = ByteArray(width * height * 3)
            resized.get(0, 0, pixels)
            val values = FloatArray(3 * height * paddedWidth)
            var pixel = 0
            for (y in 0 until height) for (x in 0 until width) {
                // Maps byte 0 to -1.0 and 255 to 1.0; the value for pixel (x, y) of a channel
                // lands at channel*height*paddedWidth + y*paddedWidth + x.
                for (channel in 0..2) values[channel * height * paddedWidth + y * paddedWidth + x] = ((pixels[pixel++].toInt() and 255) / 255f - 0.5f) / 0.5f
            }
            return OnnxTensor.createTensor(env, FloatBuffer.wrap(values), longArrayOf(1, 3, height.toLong(), paddedWidth.toLong()))
        } finally {
            resized.release()
        }
    }

    private fun crop(image: Mat, points: Array<Point>): Mat {
        // Output size takes the longer of each pair of opposite edges, and each side is at least 1
        // pixel.
        val width = maxOf(1, maxOf(distance(points[0], points[1]), distance(points[2], points[3])).roundToInt())
        val height = maxOf(1, maxOf(distance(points[0], points[3]), distance(points[1], points[2])).roundToInt())
        val source = MatOfPoint2f(*points)
        val target = MatOfPoint2f(Point(0.0, 0.0), Point(width.toDouble(), 0.0), Point(width.toDouble(), height.toDouble()), Point(0.0, height.toDouble()))
        val matrix = Imgproc.getPerspectiveTransform(source, target)
        val output = Mat()
        return try {
            Imgproc.warpPerspective(image, output, matrix, Size(width.toDouble(), height.toDouble()), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE)
            // Crops more than 1.5 times taller than wide are turned so the text runs horizontally:
            // a 20-wide, 40-tall crop qualifies since 40 > 30.
            if (height.toDouble() > width * 1.5) Core.rotate(output, output, Core.ROTATE_90_COUNTERCLOCKWISE)
            output
        } catch (error: Throwable) {
            output.release()
            throw error
        } finally {
            source.release()
            target.release()
            matrix.release()
        }
    }

    /**
     * The two smallest-x points form the left column, each column is split by y, and the result is
     * top-left, top-right, bottom-right, bottom-left.
     */
    private fun order(points: Array<Point>): Array<Point> {
        val byX = points.sortedBy { it.x }
        val left = byX.take(2).sortedBy { it.y }
        val right = byX.drop(2).sortedBy { it.y }
        return arrayOf(left[0], right[0], right[1], left[1])
    }

    private fun distance(a: Point, b: Point): Double = hypot(a.x - b.x, a.y - b.y)

    /**
     * The detection session is closed even if closing the recognition session throws.
     */
    override fun close() {
        try {
            rec.close()
        } finally {
            det.close()
        }
    }

    /**
     * flipped records that the upside-down retry won; points is a mutable array that recognize
     * edits in place when mirroring.
     */
    data class Line(val text: String, val score: Double, val points: Array<Point>, val flipped: Boolean)
}

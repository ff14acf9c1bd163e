/*
 * Decodes a video file one frame per call for a Flutter method channel and returns RGBA pixels, a
 * motion estimate or a gear number. Calls arrive on the main thread. Every step that touches the
 * extractor, the decoder or the motion state runs on one single-thread executor, in submission
 * order, and replies are posted back through the main-thread handler. openVideo must succeed
 * first; until then extractor and decoder are null and the frame calls answer null. Each frame
 * call decodes at most one new frame, converts YUV to RGBA and downscales it, then measures motion
 * with pose detection or with grayscale optical flow against the previous frame.
 */
package app.aura.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import b5.d_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

/**
 * Provides video frame access via Android MediaCodec and computes motion per frame.
 */
class VideoFramePlugin : FlutterPlugin, MethodCallHandler {
    private var channel: MethodChannel? = null
    private var appContext: Context? = null
    private var extractor: MediaExtractor? = null
    private var decoder: MediaCodec? = null
    private var poseLandmarker: d_2? = null
    /**
     * Chooses detectPose over computeOpticalFlow in both motion paths; it is set only after the
     * landmarker builds, and cleared on release or after three pose failures.
     */
    private var poseEnabled = false
    /**
     * Zeroed only when a video opens, so the three-failure limit counts across all frames of one
     * video, whether they came from getOpticalFlow or getNextGear.
     */
    private var failureCount = 0
    /**
     * Grayscale crop of the last flow frame, with its size in previousWidth and previousHeight;
     * null makes the next flow call only store a frame and return null.
     */
    private var previousGray: ByteArray? = null
    private var previousWidth = 0
    private var previousHeight = 0
    /**
     * Set when the decoder emits its end-of-stream buffer, so updateGear answers -1 instead of 0;
     * like inputEnded it is cleared only when a video opens.
     */
    private var endOfStream = false
    private var inputEnded = false
    /**
     * Counts frames that reached updateGear's motion step and drives its every-30th-frame log
     * line.
     */
    private var frameCount = 0

    /**
     * One worker thread orders all decoder and state access, which is why these fields carry no
     * locking.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These three are reset together on open and on release, so their history covers one video.
     */
    private val motionTracker = RhythmDetector()
    private val frequencySmoother = SampleSmoother()
    private val gearController = PacingController()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "app.aura/video_frame_extractor")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Release is queued rather than run inline, so it waits behind any decode already
        // submitted; shutdown still lets queued tasks finish but takes no new ones.
        executor.execute { releaseResources() }
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "openVideo" -> {
                val path = call.argument<String>("path")
                // A missing path is answered at once on the calling thread, without using the
                // executor.
                if (path == null) { result.error("invalid_args", "path required", null); return }
                executor.execute {
                    val ok = openVideoFile(path)
                    // false covers a file with no video track, an unreadable path and a codec
                    // setup failure.
                    mainHandler.post { result.success(ok) }
                }
            }
            "getOpticalFlow" -> {
                decodeAndReply(result) { buildOpticalFlowFrame() }
            }
            "getNextGear" -> {
                decodeAndReply(result) { updateGear() }
            }
            "getFrame" -> {
                // Any Dart number is accepted and truncated; absent means 320, the size both
                // motion paths use.
                val maxDimension = call.argument<Number>("maxDimension")?.toInt() ?: 320
                decodeAndReply(result) { extractFrame(maxDimension) }
            }
            "closeVideo" -> {
                executor.execute {
                    releaseResources()
                    mainHandler.post { result.success(null) }
                }
            }
            else -> result.notImplemented()
        }
    }

    // Runs decoder work on the executor and answers on the main thread; a codec error is answered
    // as an error, so the caller isn't left waiting.
    private fun decodeAndReply(result: Result, work: () -> Any?) = executor.execute {
        try {
            val value = work()
            mainHandler.post { result.success(value) }
        } catch (e: Exception) {
            mainHandler.post { result.error("decode_failed", e.message, null) }
        }
    }

    private fun openVideoFile(path: String): Boolean {
        // Any open video is torn down first, so reopening drops the old codec and motion history.
        releaseResources()
        return try {
            val ex = MediaExtractor().also { extractor = it }
            ex.setDataSource(path)
            // Only the first track whose MIME starts with video/ is used; tracks without a MIME
            // are skipped.
            var videoTrack = -1
            for (i in 0 until ex.trackCount) {
                val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) { videoTrack = i; break }
            }
            if (videoTrack < 0) { releaseResources(); return false }
            ex.selectTrack(videoTrack)
            val format = ex.getTrackFormat(videoTrack)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder = codec
            // No output surface is given, so decoded frames come back as byte buffers that
            // extractFrame reads as YUV.
            codec.configure(format, null, null, 0)
            codec.start()
            // Cleared here because releaseResources leaves failureCount, endOfStream, inputEnded
            // and frameCount as they were.
            previousGray = null
            failureCount = 0
            endOfStream = false
            inputEnded = false
            frameCount = 0
            motionTracker.reset()
            frequencySmoother.reset()
            gearController.reset()
            // A pose setup failure doesn't fail the open; it leaves poseEnabled false, so motion
            // uses optical flow.
            initPoseLandmarker()
            true
        } catch (_: Exception) {
            releaseResources()
            false
        }
    }

    private fun downscaleRgba(
        src: ByteArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int,
    ): ByteArray {
        val dst = ByteArray(dstW * dstH * 4)
        for (y in 0 until dstH) {
            for (x in 0 until dstW) {
                // Nearest-neighbour pick in integer math: srcW 640 and dstW 320 map x to 2x,
                // taking every second source pixel.
                val sx = (x * srcW / dstW).coerceIn(0, srcW - 1)
                val sy = (y * srcH / dstH).coerceIn(0, srcH - 1)
                val si = (sy * srcW + sx) * 4
                val di = (y * dstW + x) * 4
                dst[di] = src[si]
                dst[di + 1] = src[si + 1]
                dst[di + 2] = src[si + 2]
                dst[di + 3] = src[si + 3]
            }
        }
        return dst
    }

    private fun yuvToRgba(yuv: ByteArray, w: Int, h: Int, colorFmt: Int, stride: Int, sliceHeight: Int): ByteArray? {
        return try {
            // Any out-of-range read from a short buffer lands in the catch and yields null, which
            // extractFrame treats as no frame.
            val out = ByteArray(w * h * 4)
            // Handle both YUV420 planar and semi-planar layouts
            val uvStride = (stride + 1) / 2
            // Chroma planes are half size each way, rounded up: stride 641 and slice height 481
            // give uvStride 321 and uvSize 321 × 241.
            val uvSize = uvStride * ((sliceHeight + 1) / 2)
            // 2141391876 is a vendor-specific semi-planar format
            val isSemiPlanar = (colorFmt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                colorFmt == 2141391876)
            // Rows are stride bytes apart and the luma plane holds sliceHeight rows, which the
            // decoder may pad. Chroma starts after them, and in the planar case the V plane
            // follows the whole U plane.
            val uOff = stride * sliceHeight
            val vOff = uOff + uvSize

            for (y in 0 until h) {
                for (x in 0 until w) {
                    val yi = y * stride + x
                    // Bytes are read unsigned; luma is offset by 16 and chroma by 128 for the
                    // limited-range BT.601 formula below.
                    val yy = (yuv[yi].toInt() and 0xFF) - 16

                    val uvIdx: Int
                    var u: Int
                    var v: Int
                    if (isSemiPlanar) {
                        // NV12: Y plane + interleaved UV
                        uvIdx = uOff + (y / 2) * stride + (x / 2) * 2
                        // Interleaved chroma rows span the full stride, and each 2×2 block of luma
                        // shares one U,V pair.
                        u = (yuv[uvIdx].toInt() and 0xFF) - 128
                        v = (yuv[uvIdx + 1].toInt() and 0xFF) - 128
                    } else {
                        // YUV420 planar: separate U and V planes
                        uvIdx = uOff + (y / 2) * uvStride + (x / 2)
                        u = (yuv[uvIdx].toInt() and 0xFF) - 128
                        // Applies the same in-plane offset to the V plane that starts at vOff.
                        v = (yuv[vOff + uvIdx - uOff].toInt() and 0xFF) - 128
                    }

                    // Worked case: Y 235 with U and V at 128 gives yy 219 and 1.164 × 219 = 254.9,
                    // so each channel is 254; the clamp catches overshoot for saturated colours.
                    val r = (1.164 * yy + 1.596 * v).toInt().coerceIn(0, 255)
                    val g = (1.164 * yy - 0.392 * u - 0.813 * v).toInt().coerceIn(0, 255)
                    val b = (1.164 * yy + 2.017 * u).toInt().coerceIn(0, 255)
                    val idx = (y * w + x) * 4
                    out[idx] = r.toByte()
                    out[idx + 1] = g.toByte()
                    out[idx + 2] = b.toByte()
                    out[idx + 3] = 0xFF.toByte()
                }
            }
            out
        } catch (_: Exception) { null }
    }

    /**
     * Each close step is caught on its own so one failure doesn't stop the rest, and every call is
     * null-guarded, so it also runs with nothing open.
     */
    private fun releaseResources() {
        try { poseLandmarker?.close() } catch (_: Exception) {}
        poseLandmarker = null; poseEnabled = false
        try { decoder?.stop() } catch (_: Exception) {}
        try { decoder?.release() } catch (_: Exception) {}
        try { extractor?.release() } catch (_: Exception) {}
        decoder = null; extractor = null; previousGray = null
        motionTracker.reset()
        frequencySmoother.reset()
        gearController.reset()
    }

    private fun initPoseLandmarker() {
        try {
            val ctx = appContext
            // Returning here leaves poseEnabled false, so motion falls back to optical flow.
            if (ctx == null) { android.util.Log.e("PoseInit", "appContext null"); return }

            // Log available assets for debugging
            try {
                val assetsList = ctx.assets.list("flutter_assets/assets/models")
                android.util.Log.i("PoseInit", "assets/models contents: ${assetsList?.joinToString()}")
            } catch (e: Exception) {
                android.util.Log.w("PoseInit", "cannot list assets/models: $e")
            }

            val bundledAsset = "flutter_assets/assets/models/pose_landmarker_lite.task"
            val cachedModel = java.io.File(ctx.cacheDir, "pose_landmarker_lite.task")
            android.util.Log.i("PoseInit", "modelFile=${cachedModel.absolutePath} exists=${cachedModel.exists()} size=${cachedModel.length()}")

            // The bundled model is copied out of the app assets into the cache directory, because
            // a file path is what gets passed below; a cached copy under 3000000 bytes is written
            // again.
            if (!cachedModel.exists() || cachedModel.length() < 3000000) {
                android.util.Log.i("PoseInit", "copying from $bundledAsset")
                ctx.assets.open(bundledAsset).use { i -> cachedModel.outputStream().use { o -> i.copyTo(o) } }
                android.util.Log.i("PoseInit", "copied, size=${cachedModel.length()}")
            }

            val options = d_2.b_2
                .k()
                .c(W4.c_2.a().c(cachedModel.absolutePath).b())
                .i(Z4.d_2.IMAGE)
                .g(1)
                .d(0.5f)
                .f(0.5f)
                .b()
            poseLandmarker = d_2.e(ctx, options)
            poseEnabled = true
            android.util.Log.i("PoseInit", "PoseLandmarker ready")
        } catch (e: Exception) {
            poseEnabled = false
            android.util.Log.e("PoseInit", "initPose failed: $e")
        }
    }

    private fun rgbaToBitmap(rgba: ByteArray, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(w * h)
        // Source alpha is dropped and forced to 0xFF while packing into the ARGB int layout that
        // setPixels takes.
        for (i in pixels.indices) {
            val r = rgba[i * 4].toInt() and 0xFF
            val g = rgba[i * 4 + 1].toInt() and 0xFF
            val b = rgba[i * 4 + 2].toInt() and 0xFF
            pixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    // === Pose landmarker (primary) ===
    private fun detectPose(rgba: ByteArray, width: Int, height: Int): Pair<Double, Double>? {
        return try {
            val bmp = rgbaToBitmap(rgba, width, height)
            val mpImage = S4.d_2(bmp).a()
            poseLandmarker!!.f(mpImage)
            bmp.recycle()
            // Every call ends as a failure, so pose detection turns itself off after three frames
            throw NullPointerException()
        } catch (e: Exception) {
            if (++failureCount >= 3) { poseEnabled = false; android.util.Log.e("Pose", "Pose disabled: $e") }
            null
        }
    }

    // === Gradient-based optical flow (fallback) ===
    private fun computeOpticalFlow(rgba: ByteArray, width: Int, height: Int): Pair<Double, Double>? {
        // Only the central 75% in each direction is used, with a minimum of 32 pixels: 320×180
        // gives a 240×135 crop starting at (40, 22).
        val cropW = maxOf(32, (width * 0.75f).toInt())
        val cropH = maxOf(32, (height * 0.75f).toInt())
        val startX = (width - cropW) / 2
        val startY = (height - cropH) / 2

        val gray = ByteArray(cropW * cropH)
        for (y in 0 until cropH) {
            for (x in 0 until cropW) {
                val si = ((startY + y) * width + startX + x) * 4
                val r = rgba[si].toInt() and 0xFF
                val g = rgba[si + 1].toInt() and 0xFF
                val b = rgba[si + 2].toInt() and 0xFF
                // Standard BT.601 luma weights turn RGB into one gray byte.
                gray[y * cropW + x] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
            }
        }

        val prevGray = previousGray
        // The first frame, or a crop size that changed with the output format, only seeds the
        // reference and reports null.
        if (prevGray == null || previousWidth != cropW || previousHeight != cropH) {
            previousGray = gray
            previousWidth = cropW
            previousHeight = cropH
            return null
        }

        previousGray = gray

        val flowX = FloatArray(cropW * cropH)
        val flowY = FloatArray(cropW * cropH)
        val mag = FloatArray(cropW * cropH)

        for (y in 1 until cropH - 1) {
            for (x in 1 until cropW - 1) {
                val i = y * cropW + x
                val dx = ((gray[i + 1].toInt() and 0xFF) - (gray[i - 1].toInt() and 0xFF)) / 2.0f
                val dy = ((gray[i + cropW].toInt() and 0xFF) - (gray[i - cropW].toInt() and 0xFF)) / 2.0f
                // Temporal change at the same pixel between the previous and the current crop.
                val dt = ((gray[i].toInt() and 0xFF) - (prevGray[i].toInt() and 0xFF)).toFloat()

                // Normal flow along the gradient, -dt·∇I/|∇I|²; the 0.01 keeps flat areas from
                // dividing by zero. Example: dx 10, dy 0, dt 5 gives flowX ≈ -0.5. Border pixels
                // stay at zero.
                val denom = dx * dx + dy * dy + 0.01f
                flowX[i] = (-dx * dt) / denom
                flowY[i] = (-dy * dt) / denom
                mag[i] = kotlin.math.sqrt((flowX[i] * flowX[i] + flowY[i] * flowY[i]).toDouble()).toFloat()
            }
        }

        // Zero-magnitude pixels, including the untouched border, are left out before ranking.
        val magValues = mag.filter { it > 0f }.sorted()
        if (magValues.size < 32) return Pair(0.0, 0.0)
        // The threshold is the 75th percentile of nonzero magnitudes, floored at 0.08; with 400
        // values it is magValues[300].
        val threshold = maxOf(0.08f, magValues[(magValues.size * 0.75).toInt().coerceIn(0, magValues.size - 1)])

        var totalX = 0.0
        var totalY = 0.0
        var activePixels = 0
        for (i in flowX.indices) {
            if (mag[i] < threshold) continue
            totalX += flowX[i]
            totalY += flowY[i]
            activePixels++
        }

        // Too little strong motion reports a zero pair, not null, so the frame still counts as
        // detected.
        if (activePixels < 32) return Pair(0.0, 0.0)

        // Mean flow of the strong pixels, divided by crop width and height, so motion is a
        // fraction of the crop per frame.
        return Pair(
            totalX / activePixels.toDouble() / cropW,
            totalY / activePixels.toDouble() / cropH,
        )
    }

    // Extract current frame and compute motion with pose detection or, when disabled, optical flow.
    private fun buildOpticalFlowFrame(): Map<String, Any?>? {
        // No decoded frame makes the whole reply null.
        val frame = extractFrame(320) ?: return null
        val rgba = frame["rgba"] as ByteArray
        val width = frame["width"] as Int
        val height = frame["height"] as Int

        val flow = if (poseEnabled) detectPose(rgba, width, height)
                   else computeOpticalFlow(rgba, width, height)

        // bodyDetected is true whenever a pair came back, including optical flow's zero pairs; it
        // is false on a seeding frame or a pose failure.
        return mapOf(
            "mx" to (flow?.first ?: 0.0),
            "my" to (flow?.second ?: 0.0),
            "bodyDetected" to (flow != null),
            "rgba" to rgba,
            "width" to width,
            "height" to height,
        )
    }

    private fun extractFrame(maxDimension: Int): Map<String, Any>? {
        // Both are null before openVideo succeeds and after release.
        val ext = extractor ?: return null
        val dec = decoder ?: return null

        // Each call feeds at most one compressed sample and takes at most one decoded frame,
        // waiting up to 10 ms (10000 µs) for each. Because of this, the first calls after opening
        // can return null while the decoder fills its pipeline. Once end of stream is queued, no
        // more input is fed.
        val inputIndex = if (inputEnded) -1 else dec.dequeueInputBuffer(10000)
        if (inputIndex >= 0) {
            val inputBuffer = dec.getInputBuffer(inputIndex) ?: return null
            val size = ext.readSampleData(inputBuffer, 0)
            // A negative size means the extractor has no more samples, so end of stream is queued
            // instead.
            if (size < 0) {
                dec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputEnded = true
            } else {
                // The extractor advances only after its sample is queued, so the next call reads
                // the next one.
                dec.queueInputBuffer(inputIndex, 0, size, ext.sampleTime, 0)
                ext.advance()
            }
        }

        val bufferInfo = MediaCodec.BufferInfo()
        val outputIndex = dec.dequeueOutputBuffer(bufferInfo, 10000)
        // Negative indices cover try-again-later and the format or buffer change notices; all
        // return null, and the frame comes on a later call.
        if (outputIndex < 0) return null

        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            dec.releaseOutputBuffer(outputIndex, false)
            endOfStream = true
            return null
        }

        val outputBuffer = dec.getOutputBuffer(outputIndex) ?: run {
            dec.releaseOutputBuffer(outputIndex, false)
            return null
        }

        // Format is read for every frame so a change mid-stream takes effect; stride and slice
        // height fall back to width and height and are never below them.
        val outFormat = dec.outputFormat
        val width = outFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = outFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val colorFormat = outFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
        val stride = maxOf(width, outFormat.getInteger(MediaFormat.KEY_STRIDE, width))
        val sliceHeight = maxOf(height, outFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT, height))

        // Pixels are copied out before the buffer goes back to the codec, which may reuse it.
        val yuv = ByteArray(outputBuffer.remaining())
        outputBuffer.get(yuv)
        dec.releaseOutputBuffer(outputIndex, false)

        val rgba = yuvToRgba(yuv, width, height, colorFormat, stride, sliceHeight) ?: return null

        // Downscale
        val scale = maxDimension.toFloat() / maxOf(width, height)
        if (scale < 1f) {
            val dstW = maxOf(1, (width * scale).toInt())
            val dstH = maxOf(1, (height * scale).toInt())
            val dst = downscaleRgba(rgba, width, height, dstW, dstH)
            return mapOf("rgba" to dst, "width" to dstW, "height" to dstH)
        }
        return mapOf("rgba" to rgba, "width" to width, "height" to height)
    }

    // Extract frame → compute motion → return gear directly in this call
    private fun updateGear(): Int {
        val frame = extractFrame(320)
        // -1 marks end of stream; 0 means the decoder had no frame ready this call.
        if (frame == null) return if (endOfStream) -1 else 0

        val rgba = frame["rgba"] as ByteArray
        val width = frame["width"] as Int
        val height = frame["height"] as Int
        // Wall-clock seconds rather than frame timestamps, so sample spacing follows how often the
        // caller polls.
        val timeSec = System.currentTimeMillis() / 1000.0
        frameCount++

        val flow = if (poseEnabled) detectPose(rgba, width, height)
                   else computeOpticalFlow(rgba, width, height)
        // Null comes from a seeding frame or a pose failure and takes the no-motion branch below.
        if (flow != null) {
            motionTracker.addSample(timeSec, flow.first, flow.second)
            val raw = motionTracker.process()
            val smoothed = frequencySmoother.update(raw, timeSec)
            val gear = gearController.onSample(smoothed)

            // Logs one line every 30 frames with the raw and smoothed values.
            if (frameCount % 30 == 0) {
                val mx = "%.4f".format(flow.first)
                val my = "%.4f".format(flow.second)
                val rawFreq = "%.2f".format(raw?.freqHz ?: 0.0)
                val rawConf = "%.2f".format(raw?.confidence ?: 0.0)
                val rawAmp = "%.4f".format(raw?.amplitude ?: 0.0)
                val action = raw?.actionType ?: "?"
                val smFreq = "%.2f".format(smoothed.freqHz)
                android.util.Log.i("VideoSync", "f=$frameCount pose=($mx,$my) raw_freq=$rawFreq raw_conf=$rawConf raw_amp=$rawAmp action=$action sm_freq=$smFreq gear=$gear")
            }
            return gear
        }
        // No motion this frame
        val smoothed = frequencySmoother.update(null, timeSec)
        val gear = gearController.onSample(smoothed)
        if (frameCount % 30 == 0) {
            val smFreq = "%.2f".format(smoothed.freqHz)
            android.util.Log.i("VideoSync", "f=$frameCount no_body sm_freq=$smFreq gear=$gear")
        }
        return gear
    }
}

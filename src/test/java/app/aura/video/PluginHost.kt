/*
 * Helpers that play the Flutter side and the video files for the Robolectric tests. PluginHost
 * attaches VideoFramePlugin to the stub messenger and turns each reply posted to the main looper
 * into a blocking call, while Reply records which of the three outcomes came. yuvFrame and
 * squareClip build raw YUV420 frames in memory, and registerClip hands them to Robolectric's media
 * shadows. A clip must therefore be registered under a path before openVideo is sent with that
 * path.
 */
package app.aura.video

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import kotlin.math.sin

/**
 * send finds the handler by this exact name, so a handler set under any other name leaves every
 * call answered notImplemented.
 */
const val CHANNEL = "app.aura/video_frame_extractor"

/** Plays the Flutter host under Robolectric: attaches the plug-in and sends calls on its channel as Dart would. */
class PluginHost {
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    val plugin = VideoFramePlugin().also { it.onAttachedToEngine(binding) }

    /** Sends [method] and runs the main looper, where the plug-in posts its replies, until one arrives. */
    fun call(method: String, args: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        messenger.send(CHANNEL, MethodCall(method, args), reply)
        // Gives up after 10 s. idle() runs every task posted to the main looper so far, and the 1
        // ms sleep leaves time for a reply still being prepared.
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
        check(reply.done) { "no reply to $method" }
        return reply
    }

    /** Calls [method] until it gives something other than null, as Dart does while the decoder fills. */
    fun callUntilValue(method: String, args: Map<String, Any?>? = null): Any? {
        // Makes ten tries at most. An error reply also has a null value, so errors are retried
        // like an empty answer, and ten of them give null.
        repeat(10) { call(method, args).value?.let { return it } }
        return null
    }

    /** Calls getNextGear once a frame at [fps], since the plug-in stamps samples with the wall clock, until it answers -1. */
    fun levels(fps: Int): List<Any?> {
        val levels = mutableListOf<Any?>()
        while (levels.lastOrNull() != -1 && levels.size < 100_000) {
            val started = System.nanoTime()
            levels += call("getNextGear").value
            // Sleeps the rest of one frame period. At fps 30 the period is 1000 / 30 = 33 ms, so a
            // call that took 10 ms is followed by 23 ms of sleep; maxOf turns a call slower than
            // the period into no sleep.
            Thread.sleep(maxOf(0L, 1000L / fps - (System.nanoTime() - started) / 1_000_000))
        }
        return levels
    }
}

/**
 * Collects one reply: each callback sets done so call can stop waiting, and error keeps only the
 * code.
 */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
    override fun notImplemented() { notImplemented = true; done = true }
}

/** One YUV420 frame, planar or semi-planar, with the given luma per pixel and one chroma for the whole frame. */
fun yuvFrame(w: Int, h: Int, semiPlanar: Boolean = false, u: Int = 128, v: Int = 128, luma: (Int, Int) -> Int): ByteArray {
    // Luma fills the first w*h bytes, then come a quarter-size U and V: for 4x2 that is 8 luma and
    // 2 of each, 12 bytes in all. Values above 127 wrap to negative bytes.
    val out = ByteArray(w * h * 3 / 2)
    for (y in 0 until h) for (x in 0 until w) out[y * w + x] = luma(x, y).toByte()
    val quarter = w * h / 4
    for (i in 0 until quarter) {
        // Semi-planar interleaves U and V after the luma (U at 8 and 10, V at 9 and 11 for 4x2),
        // while planar puts all U before all V.
        if (semiPlanar) {
            out[w * h + 2 * i] = u.toByte(); out[w * h + 2 * i + 1] = v.toByte()
        } else {
            out[w * h + i] = u.toByte(); out[w * h + quarter + i] = v.toByte()
        }
    }
    return out
}

/**
 * A textured light square on a dark background, moved each frame by sin(2π hz t) times the
 * amplitudes in pixels: hz 1.5 and ampY 8 bob it up and down, ampX alone moves it sideways.
 */
fun squareClip(
    w: Int = 160, h: Int = 96, fps: Int = 30, seconds: Double = 6.0, hz: Double = 1.5, ampX: Double = 0.0, ampY: Double = 8.0,
): List<ByteArray> = List((seconds * fps).toInt()) { i ->
    val phase = sin(2 * Math.PI * hz * i / fps)
    // The 40-pixel square starts centred: for 160x96 its corner is at (60, 28). ampY 8 at phase 1
    // moves the top to 36, and toInt truncates toward zero.
    val left = w / 2 - 20 + (ampX * phase).toInt()
    val top = h / 2 - 20 + (ampY * phase).toInt()
    // Inside the square, luma is 170 plus up to ±60 of texture, so 110 to 230, against a
    // background of 30.
    yuvFrame(w, h) { x, y ->
        if (x - left in 0 until 40 && y - top in 0 until 40) 170 + (60 * sin((x - left) * 0.7) * sin((y - top) * 0.7)).toInt() else 30
    }
}

/**
 * Registers raw frames under [path] with Robolectric's extractor, and a decoder that passes each frame through, with rows
 * [stride] bytes apart and [sliceHeight] rows of luma. Like a real decoder, it refuses input once end of stream is queued.
 */
fun registerClip(
    path: String, frames: List<ByteArray>, w: Int, h: Int, colorFormat: Int = CodecCapabilities.COLOR_FormatYUV420Planar, stride: Int = w, sliceHeight: Int = h,
) {
    val format = MediaFormat.createVideoFormat("video/raw", w, h)
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
    format.setInteger(MediaFormat.KEY_STRIDE, stride)
    format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, sliceHeight)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArrayOutputStream().apply { frames.forEach(::write) }.toByteArray())
    // Both codec buffers are sized from the first frame, so every frame is expected to have that
    // size.
    val size = frames.first().size
    var ended = false
    ShadowMediaCodec.addDecoder("video/raw", ShadowMediaCodec.CodecConfig(size, size) { input, output ->
        check(!ended) { "input after end of stream" }
        // An input with nothing remaining is taken as the end-of-stream buffer. Whatever the
        // input, its bytes go to output unchanged.
        ended = !input.hasRemaining()
        output.put(input)
    })
}

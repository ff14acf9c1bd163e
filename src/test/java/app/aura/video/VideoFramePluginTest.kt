/*
 * Each test registers raw clips under a path, opens it through PluginHost and checks the replies.
 * The checks cover openVideo's true or false, getFrame's colour conversion, row padding and
 * downscaling, getOpticalFlow's direction, getNextGear's levels and final -1, closeVideo, and
 * unknown methods. JUnit builds a new instance per test, so each test gets its own messenger and
 * attached plug-in.
 */
package app.aura.video

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The plug-in's jobs, driven over its channel as the Flutter host does. */
@RunWith(RobolectricTestRunner::class)
class VideoFramePluginTest {
    private val host = PluginHost()

    private fun open(
        frames: List<ByteArray>, w: Int = 160, h: Int = 96, colorFormat: Int = CodecCapabilities.COLOR_FormatYUV420Planar, path: String = "clip.yuv",
    ): Any? {
        registerClip(path, frames, w, h, colorFormat)
        return host.call("openVideo", mapOf("path" to path)).value
    }

    /**
     * The cast fails the test if all ten getFrame calls give null.
     */
    private fun frame(args: Map<String, Any?>? = null) = host.callUntilValue("getFrame", args) as Map<*, *>

    @Test
    fun attachSetsTheHandlerAndDetachRemovesIt() {
        // openVideo without a path is answered invalid_args by the plug-in, notImplemented once no handler is set.
        assertEquals("invalid_args", host.call("openVideo").error)
        host.plugin.onDetachedFromEngine(host.binding)
        assertTrue(host.call("openVideo").notImplemented)
    }

    @Test
    fun openVideoAnswersTrueForAVideoTrackAndFalseOtherwise() {
        // 0.2 s at 30 fps is six frames.
        assertEquals(true, open(squareClip(seconds = 0.2)))
        assertEquals(false, host.call("openVideo", mapOf("path" to "missing.yuv")).value)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("sound.raw"), MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(64))
        // A path whose only track is audio is answered false too.
        assertEquals(false, host.call("openVideo", mapOf("path" to "sound.raw")).value)
    }

    @Test
    fun getFrameTurnsPlanarYuvIntoRgba() {
        // BT.601: luma 81 with U 90 and V 240 is red; luma 235 with neutral chroma is 254 in each channel.
        open(listOf(yuvFrame(4, 2, u = 90, v = 240) { _, _ -> 81 }, yuvFrame(4, 2) { _, _ -> 235 }), 4, 2)
        assertArrayEquals(byteArrayOf(254.toByte(), 0, 0, 255.toByte()), (frame()["rgba"] as ByteArray).copyOf(4))
        // Each getFrame takes the next frame, so the second call gives the white one.
        assertArrayEquals(ByteArray(4) { if (it < 3) 254.toByte() else 255.toByte() }, (frame()["rgba"] as ByteArray).copyOf(4))

        // The same red 4x2 frame from a decoder that pads rows to 8 bytes and luma to 4 rows: U starts at 32, V at 40.
        val padded = ByteArray(48).apply { fill(81, 0, 4); fill(81, 8, 12); fill(90, 32, 40); fill(240.toByte(), 40, 48) }
        // The U offset is stride times slice height, 8 × 4 = 32, and U holds (8 / 2) × (4 / 2) = 8
        // bytes, so V starts at 40. Bytes 4 to 7 and 12 to 31 are padding left at 0.
        registerClip("padded.yuv", listOf(padded), 4, 2, stride = 8, sliceHeight = 4)
        host.call("openVideo", mapOf("path" to "padded.yuv"))
        assertArrayEquals(byteArrayOf(254.toByte(), 0, 0, 255.toByte()), (frame()["rgba"] as ByteArray).copyOf(4))
    }

    @Test
    fun getFrameAnswersADecoderErrorAsAnError() {
        registerClip("broken.yuv", squareClip(seconds = 0.1), 160, 96)
        // This decoder throws on every input, which getFrame is expected to turn into the
        // decode_failed error.
        ShadowMediaCodec.addDecoder("video/raw", ShadowMediaCodec.CodecConfig(61440, 61440) { _, _ -> throw IllegalStateException("bad sample") })
        host.call("openVideo", mapOf("path" to "broken.yuv"))
        assertEquals("decode_failed", host.call("getFrame").error)
    }

    @Test
    fun getFrameTurnsSemiPlanarYuvIntoRgba() {
        open(listOf(yuvFrame(4, 2, semiPlanar = true, u = 90, v = 240) { _, _ -> 81 }), 4, 2, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        assertArrayEquals(byteArrayOf(254.toByte(), 0, 0, 255.toByte()), (frame()["rgba"] as ByteArray).copyOf(4))
    }

    @Test
    fun getFrameShrinksTheLongerSideToMaxDimensionAndNeverEnlarges() {
        open(squareClip(seconds = 0.2))
        // maxDimension 80 halves 160x96 to 80x48, and the RGBA buffer is 80 × 48 × 4 = 15,360
        // bytes.
        val small = frame(mapOf("maxDimension" to 80))
        assertEquals(listOf(80, 48, 80 * 48 * 4), listOf(small["width"], small["height"], (small["rgba"] as ByteArray).size))
        val whole = frame()
        assertEquals(listOf(160, 96), listOf(whole["width"], whole["height"]))
    }

    @Test
    fun getOpticalFlowSetsABaselineThenFollowsTheMotion() {
        open(squareClip(seconds = 0.3, ampX = 8.0, ampY = 0.0))
        // The first reading has nothing earlier to compare with and is expected to report no body.
        assertEquals(false, (host.callUntilValue("getOpticalFlow") as Map<*, *>)["bodyDetected"])
        // Early in the clip the phase rises: one frame in, sin(2π·1.5/30) ≈ 0.31 moves the square
        // 8 × 0.31 ≈ 2.5, truncated to 2 pixels rightward, so mx must be positive.
        val right = host.callUntilValue("getOpticalFlow") as Map<*, *>
        assertEquals(true, right["bodyDetected"])
        assertTrue("mx ${right["mx"]}", (right["mx"] as Double) > 0)

        // A negative ampY moves the square toward row 0, which is up on screen, so my must be
        // negative.
        open(squareClip(seconds = 0.3, ampY = -8.0), path = "up.yuv")
        host.callUntilValue("getOpticalFlow")
        val up = host.callUntilValue("getOpticalFlow") as Map<*, *>
        assertTrue("my ${up["my"]}", (up["my"] as Double) < 0)
    }

    @Test
    fun getNextGearRisesOnARhythmAndEndsInMinusOne() {
        // 3 s is 90 frames. Levels are read at 30 a second until -1, and each one before it must
        // lie in 0..9, with at least one above 0.
        open(squareClip(seconds = 3.0))
        val levels = host.levels(30)
        assertTrue("$levels", levels.dropLast(1).all { it as Int in 0..9 } && levels.any { (it as Int) > 0 })
        assertEquals(-1, levels.last())
    }

    @Test
    fun getNextGearStaysAtZeroOnAStillClip() {
        // With ampY 0 the square never moves, so only 0 and the final -1 may appear.
        open(squareClip(seconds = 2.0, ampY = 0.0))
        val levels = host.levels(30)
        assertEquals(setOf(0, -1), levels.toSet())
    }

    @Test
    fun closeVideoRepliesNullAndReleasesTheDecoder() {
        open(squareClip(seconds = 0.3))
        val reply = host.call("closeVideo")
        assertTrue(reply.done)
        assertNull(reply.value)
        // After close, every getFrame try gives null, either as a value or as an error.
        assertNull(host.callUntilValue("getFrame"))
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        assertTrue(host.call("seek").notImplemented)
    }
}

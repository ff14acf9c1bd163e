/*
 * Drives one whole session and prints what comes back. It registers a clip, opens it, fetches one
 * frame and three flow readings, reads levels at the chosen fps until -1, then closes the video
 * and detaches the plug-in.
 */
package app.aura.video

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the Flutter app's part, attaching VideoFramePlugin and driving it over its channel
 * as the Dart side would, and prints each reply. Robolectric is the Android host and its media
 * shadows the decoder. Left out of the test run; start it with
 * `mvn -q test -Dtest=VideoFrameExample [-Dclip=FILE -Dsize=WxH] [-Dfps=N]`.
 * FILE holds raw YUV420 planar frames; without it a square bobbing at 1.5 Hz is made in memory.
 */
@RunWith(RobolectricTestRunner::class)
class VideoFrameExample {
    @Test
    fun run() {
        val fps = System.getProperty("fps")?.toInt() ?: 30
        val clip = System.getProperty("clip")
        val path = clip ?: "bobbing-square.yuv"
        // A clip path that is not a file gets nothing registered. openVideo on it is then expected
        // to answer false, as for a missing path, and the rest is skipped.
        if (clip == null) {
            registerClip(path, squareClip(fps = fps), 160, 96)
        } else if (File(clip).isFile) {
            val (w, h) = System.getProperty("size", "160x96").split("x").map { it.toInt() }
            val bytes = File(clip).readBytes()
            val size = w * h * 3 / 2
            // Bytes past the last whole frame are dropped: at 160x96 a frame is 23,040 bytes, so a
            // 50,000-byte file gives 2 frames.
            registerClip(path, List(bytes.size / size) { bytes.copyOfRange(it * size, (it + 1) * size) }, w, h)
        }

        val host = PluginHost()
        val opened = host.call("openVideo", mapOf("path" to path)).value
        println("openVideo($path): $opened")
        if (opened == true) {
            val frame = host.callUntilValue("getFrame") as Map<*, *>?
            println("getFrame: ${frame?.get("width")}x${frame?.get("height")}, ${(frame?.get("rgba") as ByteArray?)?.size} bytes")
            repeat(3) {
                val flow = host.callUntilValue("getOpticalFlow") as Map<*, *>?
                println("getOpticalFlow: mx=${flow?.get("mx")} my=${flow?.get("my")} bodyDetected=${flow?.get("bodyDetected")}")
            }
            println("getNextGear: ${host.levels(fps).joinToString(" ")}")
            println("closeVideo: ${host.call("closeVideo").value}")
        }
        // After detaching, a call through the stub messenger answers notImplemented.
        host.plugin.onDetachedFromEngine(host.binding)
    }
}

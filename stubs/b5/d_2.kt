// Stand-in for MediaPipe's pose landmarker, under the short name the plug-in uses. MediaPipe is not
// served here, and neither its pose model nor its native runtime is on these machines: creating a
// landmarker always fails, as it does where the runtime is missing, so the plug-in uses optical flow.
package b5

import android.content.Context

class d_2 private constructor() {
    /** The landmarker's options; k() starts them and b() ends them. */
    class b_2 {
        /**
         * Each option setter ignores its value and returns the same builder, unlike MediaPipe's,
         * which records it.
         */
        fun c(baseOptions: W4.c_2) = this
        fun i(runningMode: Z4.d_2) = this
        fun g(numPoses: Int) = this
        fun d(minPoseDetectionConfidence: Float) = this
        fun f(minPosePresenceConfidence: Float) = this
        fun b() = this

        companion object {
            fun k() = b_2()
        }
    }

    fun f(image: S4.d_2) {
        throw IllegalStateException(NO_RUNTIME)
    }

    fun close() {}

    companion object {
        private const val NO_RUNTIME = "MediaPipe's native runtime is not on this machine"

        fun e(context: Context, options: b_2): d_2 = throw IllegalStateException(NO_RUNTIME)
    }
}

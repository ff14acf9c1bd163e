// Stand-in for MediaPipe's image builder, under the short name the plug-in uses; MediaPipe is not
// served here. It wraps a bitmap, and a() gives the image the landmarker takes.
package S4

import android.graphics.Bitmap

class d_2(val bitmap: Bitmap) {
    /**
     * Returns this same object, where MediaPipe's image builder returns a separate MPImage.
     */
    fun a() = this
}

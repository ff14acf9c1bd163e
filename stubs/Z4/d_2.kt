// Stand-in for MediaPipe's running mode, under the short name the plug-in uses; MediaPipe is not
// served here. The plug-in runs the landmarker on single images.
package Z4

/**
 * Only IMAGE exists here; MediaPipe's running mode also has VIDEO and LIVE_STREAM.
 */
enum class d_2 { IMAGE }

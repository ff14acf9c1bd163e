// Stand-in for MediaPipe's base task options (the model's path), under the short name the plug-in
// uses; MediaPipe is not served here. a() starts the options, c(path) names the model, b() ends them.
package W4

class c_2 {
    /**
     * The model path is ignored here, while MediaPipe's base options keep it to load the model.
     */
    fun c(modelAssetPath: String) = this
    fun b() = this

    companion object {
        fun a() = c_2()
    }
}

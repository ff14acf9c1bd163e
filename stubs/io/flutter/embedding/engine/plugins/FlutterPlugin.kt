// Stand-in for the Flutter engine's plug-in interface, which no registry here serves: the host
// attaches a plug-in with a binding that carries the app's context and the channel messenger.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Carries only context and messenger; Flutter's binding also holds the engine, texture
     * registry, platform views and assets.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

// Stand-in for Flutter's method channel, which no registry here serves: a named channel on a
// messenger, the handler a plug-in sets on it, and the reply a handler gives.
package io.flutter.plugin.common

/**
 * There is no codec and no invokeMethod here, unlike Flutter's MethodChannel.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

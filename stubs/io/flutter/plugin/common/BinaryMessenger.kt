// Stand-in for the Flutter engine's messenger, which no registry here serves: it keeps the handler
// set on each channel name and delivers a call sent on that name to it, as the engine does for the
// app's Dart code. A call on a channel with no handler is answered notImplemented.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The MethodCall is handed over at once and unencoded, while Flutter's messenger carries
        // encoded bytes.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

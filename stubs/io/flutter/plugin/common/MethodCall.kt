// Stand-in for Flutter's method call, which no registry here serves: a method name and its
// arguments, a map from names to values as the Dart side sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

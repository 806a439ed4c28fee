// Stand-in for the Flutter engine's method call: a method name and its arguments as sent by Dart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] of a map of arguments; null when it is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

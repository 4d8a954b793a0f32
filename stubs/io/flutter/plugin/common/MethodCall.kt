// Stand-in for Flutter's MethodCall (not served here): a method name and its arguments, a map
// of named values when there are any.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, where Flutter throws.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

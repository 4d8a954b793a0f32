// Stand-in for Flutter's BinaryMessenger (not served here): the handlers set on channels, by
// channel name, where the Dart side (a test, or the start) finds them.
package io.flutter.plugin.common

/**
 * Only a public map, where Flutter's interface also sends messages.
 */
class BinaryMessenger {
    val handlers: MutableMap<String, MethodChannel.MethodCallHandler> = mutableMapOf()
}

// Stand-in for the Flutter engine (not served here): it holds only the messenger through which
// the Dart side reaches the channels that the app registers.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Ignores the context and starts no Dart engine, unlike Flutter.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

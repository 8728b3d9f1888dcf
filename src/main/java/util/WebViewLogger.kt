/*
 * Logs under one tag and calls the message lambda on every call, whatever the log level.
 */
package util

import android.util.Log

/** The WebView's log, written to android.util.Log. */
object WebViewLogger {
    private const val TAG = "WebView"

    fun d(message: () -> String) {
        Log.d(TAG, message())
    }

    fun e(throwable: Throwable, message: () -> String) {
        Log.e(TAG, message(), throwable)
    }
}

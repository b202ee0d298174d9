/*
 * Writes debug messages, with an optional throwable, to the Android log.
 */
package logsink

import android.util.Log

object LogSink {
    fun debug(message: String, error: Throwable?) {
        Log.d("LogSink", message, error)
    }
}

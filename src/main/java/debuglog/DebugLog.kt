/*
 * Logs a throwable and its stack trace at error level.
 */
package debuglog

import android.util.Log

object DebugLog {
    fun logError(tag: String, error: Throwable) {
        Log.e(tag, error.toString(), error)
    }
}

/*
 * Writes info messages to the Android log under the tag CrashLog.
 */
package crashlog

import android.util.Log

object CrashLog {
    fun info(message: String) {
        Log.i("CrashLog", message)
    }
}

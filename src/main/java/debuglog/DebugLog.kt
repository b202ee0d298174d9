package debuglog

import android.util.Log

object DebugLog {
    var debugEnabled = false

    fun isDebug() = debugEnabled

    fun logError(tag: String, error: Throwable) {
        Log.e(tag, error.toString(), error)
    }
}

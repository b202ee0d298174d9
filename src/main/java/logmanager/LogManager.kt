package logmanager

import android.util.Log

class LogManager {
    // Each {} in message takes the next argument. Level 0 is verbose, 1 debug, and so on.
    fun log(level: Int, tag: String?, message: String, vararg args: Any?) {
        var text = message
        for (arg in args) text = text.replaceFirst("{}", arg.toString())
        Log.println(Log.VERBOSE + level, tag ?: "LogManager", text)
    }

    companion object {
        private val manager = LogManager()

        fun getInstance() = manager
    }
}

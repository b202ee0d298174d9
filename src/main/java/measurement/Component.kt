/*
 * Component is the base of the measurement parts. initialize sets the flag that assertActive
 * checks, and the thread checks go to the core's Worker, a Handler on the core's looper. Logger
 * offers one LogLevel per Android priority.
 */
package measurement

import android.os.Handler
import android.os.Looper
import android.util.Log

open class Component(val core: AppMeasurementCore) {
    var initialized = false

    open fun initialize() {
        initialized = true
    }

    fun assertActive() = check(initialized) { "Not initialized" }

    fun assertOnWorkerThread() = core.worker.assertOnWorkerThread()
}

class Worker(looper: Looper) : Handler(looper) {
    /**
     * Throws IllegalStateException unless the caller runs on the thread of this Worker's looper.
     */
    fun assertOnWorkerThread() = check(Looper.myLooper() == looper) { "Call expected from worker thread" }
}

// One android.util.Log line: "message, arg, ...".
class LogLevel(private val priority: Int) {
    fun log(message: String) = logWithArgs(message)

    fun logWithArg(arg: Any?, message: String) = logWithArgs(message, arg)

    fun logWithArgs(message: String, vararg args: Any?) {
        Log.println(priority, "Measurement", listOf(message, *args).joinToString(", "))
    }
}

class Logger {
    val verbose = LogLevel(Log.VERBOSE)
    val debug = LogLevel(Log.DEBUG)
    val info = LogLevel(Log.INFO)
    val warn = LogLevel(Log.WARN)
    val error = LogLevel(Log.ERROR)
}

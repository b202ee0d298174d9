package crash

import app.task.DispatchTask

// Puts handler back as the default uncaught exception handler when another took its place.
class CrashRecheckTask(private val handler: Thread.UncaughtExceptionHandler) {
    var recheckCount = 0
    val recheckTask = DispatchTask(this, 7)

    fun installHandler() {
        if (Thread.getDefaultUncaughtExceptionHandler() !== handler) {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}

class ControllerArgs

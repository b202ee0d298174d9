package monitor

import android.os.Handler
import app.task.DispatchTask

// Main-thread watchdog: each check fails when the ping that the last check posted has not run.
class ProcessMonitor(private val mainHandler: Handler) {
    val lock = Any()
    val task = DispatchTask(this, 3)
    @Volatile
    private var pingDone = true

    fun check() {
        synchronized(lock) {
            if (!pingDone) {
                throw IllegalStateException("Main thread did not answer the last ping")
            }
            pingDone = false
            mainHandler.post { pingDone = true }
        }
    }
}

class ActivityMonitor

package measurement

import android.os.SystemClock
import app.task.DispatchTask

class SessionTimer(core: AppMeasurementCore) : Component(core) {
    var backgrounded = false
    val sessionTracker = SessionTracker()

    inner class SessionTracker {
        var engagedTime = 0L
        private var lastUpdate = SystemClock.elapsedRealtime()
        val timeoutTask = TimeoutTask()

        // Adds the engaged time since the last update.
        fun update(foreground: Boolean, ended: Boolean, elapsed: Long) {
            engagedTime += elapsed - lastUpdate
            lastUpdate = elapsed
        }
    }

    // The session timeout, posted on the worker while a session is open.
    inner class TimeoutTask : Runnable {
        override fun run() = sessionTracker.update(false, true, SystemClock.elapsedRealtime())

        fun cancel() = core.worker.removeCallbacks(this)
    }
}

class BatchEvent(val source: AppMeasurementCore, val elapsed: Long, val timestamp: Long)

class ConfigRefresher(val core: AppMeasurementCore)

class BatchScheduler(private val core: AppMeasurementCore) {
    private var scheduled: Runnable? = null

    // Replaces any scheduled batch upload with one delay ms later on the worker.
    fun schedule(delay: Long) {
        scheduled?.let { core.worker.removeCallbacks(it) }
        val upload = DispatchTask(core.uploadController!!.scheduler, true)
        scheduled = upload
        core.worker.postDelayed(upload, delay)
    }
}

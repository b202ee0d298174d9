package measurement

import android.content.ComponentName
import android.os.Bundle

// The link to the measurement service. The service itself is a host that is not here: its
// stand-in is the list of what reached it.
class ServiceBinding(core: AppMeasurementCore) : Component(core) {
    var connected = false
    private val waiting = ArrayList<Runnable>()
    val delivered = ArrayList<Bundle>()

    fun isServiceAvailable() = connected

    fun handleServiceDisconnected(name: ComponentName) {
        connected = false
        core.logger.info.logWithArg(name, "Service disconnected")
    }

    fun runWhenConnected(task: Runnable) {
        if (connected) task.run() else waiting.add(task)
    }

    fun createSnapshot(inBackground: Boolean) = Bundle().apply {
        putBoolean("in_background", inBackground)
        putLong("engaged_time", core.sessionTimer.sessionTracker.engagedTime)
    }

    fun onConnected() {
        connected = true
        waiting.forEach { it.run() }
        waiting.clear()
    }
}

class ServiceConnection(val binding: ServiceBinding)

// Kind 0 marks the binding connected and runs what waited.
class BindingTask(private val binding: ServiceBinding, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) binding.onConnected()
    }
}

// Kind 2 delivers the snapshot to the service.
class EventService(private val binding: ServiceBinding, private val snapshot: Bundle, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) binding.delivered.add(snapshot)
    }
}

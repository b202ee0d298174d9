package app.task

import scheduling.MessageQueue
import java.util.concurrent.CopyOnWriteArraySet

interface TimeListener {
    fun onTimeEvent(time: Long)
}

// Target of kinds 0 and 1: the listeners get the time on every tick of messageHandler.
class TimerTask(val messageHandler: MessageQueue) {
    val listeners = CopyOnWriteArraySet<TimeListener>()
}

package app.task

import java.util.concurrent.CopyOnWriteArraySet

typealias MessageHandler = scheduling.MessageQueue
typealias TimedMessage = scheduling.DelayedMessage

interface TimeListener {
    fun onTimeEvent(time: Long)
}

// Target of kinds 0 and 1: the listeners get the time on every tick of messageHandler.
class TimerTask(val messageHandler: MessageHandler) {
    val listeners = CopyOnWriteArraySet<TimeListener>()
}

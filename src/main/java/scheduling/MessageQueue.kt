package scheduling

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import app.task.DispatchTask
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

// A message that waits for the handler; time is an absolute uptime.
class DelayedMessage(val message: Message, val time: Long)

// A HandlerThread whose handler exists once its looper is prepared. What is sent before then
// waits in the queues, and kind 13 hands it over.
class MessageQueue(name: String) : HandlerThread(name) {
    lateinit var handler: Handler
    val frontQueue: Queue<Message> = ConcurrentLinkedQueue()
    val timedQueue: Queue<DelayedMessage> = ConcurrentLinkedQueue()

    @Synchronized
    override fun onLooperPrepared() {
        handler = Handler(looper)
        DispatchTask(this, 13).run()
    }

    @Synchronized
    fun sendDelayed(message: Message, delay: Long) {
        if (::handler.isInitialized) {
            handler.sendMessageDelayed(message, delay)
        } else {
            timedQueue.add(DelayedMessage(message, SystemClock.uptimeMillis() + delay))
        }
    }

    fun postDelayed(task: Runnable, delay: Long) = sendDelayed(Message.obtain(null, task), delay)
}

object SchedulerHolder {
    private val queue by lazy { MessageQueue("scheduler").apply { start() } }

    fun getInstance() = queue
}

object UploadSwitch {
    @Volatile
    var enabled = false
}

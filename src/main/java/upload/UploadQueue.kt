package upload

import app.task.DispatchTask
import com.apm.insight.g_2.g
import scheduling.MessageQueue
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

// Payloads waiting for upload to url; kind 12 processes them every 30 s on scheduler.
class UploadQueue(val url: String?, val scheduler: MessageQueue) {
    val task = DispatchTask(this, 12)
    val items: Queue<String> = ConcurrentLinkedQueue()

    fun processQueue() = uploadAll(items, url)

    companion object {
        // Held while UploadSwitch is off.
        val pendingItems: Queue<String> = ConcurrentLinkedQueue()

        fun flushPending() = uploadAll(pendingItems, g.getJavaCrashUploadUrl())

        // In order, stopping at the first failure, which stays queued.
        private fun uploadAll(queue: Queue<String>, url: String?) {
            while (!queue.isEmpty() && CrashUploader.upload(url, queue.peek(), false)) {
                queue.poll()
            }
        }
    }
}

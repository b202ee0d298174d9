/*
 * Kind 3 on a TaskRunnable writes the app's package name and the current time as one row of the
 * trigger_uris table.
 */
package measurement

import android.content.ContentValues

class TriggerStore(core: AppMeasurementCore) : Component(core) {
    @Volatile
    var pendingTask: TaskRunnable? = null
}

// Kind 3 registers the app's trigger.
class TaskRunnable(private val store: TriggerStore, private val kind: Int) : Runnable {
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    override fun run() {
        if (kind != 3) return
        store.pendingTask = this
        // pendingTask is set even on a cancelled task; only the insert is skipped.
        if (!cancelled) {
            val values = ContentValues()
            values.put("uri", store.core.context.packageName)
            values.put("timestamp_millis", System.currentTimeMillis())
            store.core.databaseHelper.writableDatabase.insert("trigger_uris", null, values)
        }
    }
}

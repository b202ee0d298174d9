/*
 * UploadController attaches itself to the core on construction and lends its parts the core's
 * worker, config and logger. Each UploadPart adds one to componentsInitialized when initialized,
 * set against componentsExpected of 5. MeasurementStore must be prepared before getDatabase, which
 * processQueue uses to drain the queue table.
 */
package measurement

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

fun interface UploadListener {
    fun onUpload(data: String)
}

// Its parts are made and initialized by kind 19.
class UploadController(val core: AppMeasurementCore, val uploadListener: UploadListener?) {
    lateinit var appState: AppState
    lateinit var store: MeasurementStore
    lateinit var configTracker: ConfigTracker
    lateinit var helper: UploadHelper
    lateinit var dispatcher: EventDispatcher
    lateinit var binder: ServiceBinder
    lateinit var scheduler: UploadScheduler
    var componentsInitialized = 0
    val componentsExpected = 5
    val initialized = AtomicBoolean()
    val initTime = AtomicLong()

    init {
        // Set in init, so the core's BatchScheduler finds this controller, and its scheduler, once
        // construction returns.
        core.uploadController = this
    }

    fun worker() = core.worker

    fun config() = core.config

    fun logger() = core.logger

    // Hands each queued row to the upload listener and deletes it.
    fun processQueue() {
        val database = store.getDatabase()
        // Reads the oldest row first, by rowid; use closes the cursor even when a callback throws.
        database.rawQuery("SELECT rowid, data FROM queue ORDER BY rowid", null).use { rows ->
            while (rows.moveToNext()) {
                // The listener comes from config(), not this controller's uploadListener. If it is
                // null, this line throws before the row is deleted, so the row stays queued.
                config().uploadListener!!.onUpload(rows.getString(1))
                database.delete("queue", "rowid = ?", arrayOf(rows.getLong(0).toString()))
            }
        }
    }

    companion object {
        /**
         * Throws IllegalStateException for a null part or for a part whose initialize has not run.
         */
        fun checkComponent(part: Component?) = check(part != null && part.initialized) { "Component not initialized" }
    }
}

open class UploadPart(val controller: UploadController) : Component(controller.core) {
    override fun initialize() {
        super.initialize()
        // Adds one on every call, so a part initialized twice is counted twice.
        controller.componentsInitialized++
    }
}

class MeasurementStore(controller: UploadController) : UploadPart(controller) {
    private var database: SQLiteDatabase? = null

    fun prepare() {
        database = core.databaseHelper.writableDatabase
    }

    fun hasDatabase() = database != null

    /**
     * Throws NullPointerException until prepare has run.
     */
    fun getDatabase() = database!!
}

// A new tracker keeps the controller's init time.
class ConfigTracker(controller: UploadController) : UploadPart(controller) {
    /**
     * The same AtomicLong object as the controller's, so a change made through either one shows in
     * both.
     */
    val initTime = controller.initTime
}

class UploadHelper(controller: UploadController) : UploadPart(controller)

class EventDispatcher(controller: UploadController, val kind: Int) : UploadPart(controller)

class ServiceBinder(controller: UploadController) : UploadPart(controller)

class AppState(val controller: UploadController)

class UploadScheduler(val controller: UploadController)

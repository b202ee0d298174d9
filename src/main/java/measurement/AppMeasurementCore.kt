/*
 * Constructing the core builds every part in field order and then initializes four of them. The
 * upload controller is attached later, when an UploadController is made for this core. The
 * companion's checks throw IllegalStateException for a null part.
 */
package measurement

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper

// Holds the measurement parts, their worker on looper and their database.
class AppMeasurementCore(val context: Context, looper: Looper) {
    val logger = Logger()
    val worker = Worker(looper)
    val config = MeasurementConfig()
    val settingsStore = Settings(this)
    /**
     * The same Settings object as settingsStore, not a second store.
     */
    val preferences = settingsStore
    val triggerStore = TriggerStore(this)
    val batchScheduler = BatchScheduler(this)
    val sessionTimer = SessionTimer(this)
    private val binding = ServiceBinding(this)
    var uploadController: UploadController? = null
    /**
     * SQLiteOpenHelper creates the database file and both tables on the first readable or writable
     * access, not here.
     */
    val databaseHelper = object : SQLiteOpenHelper(context, "measurement.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE trigger_uris (uri TEXT, timestamp_millis INTEGER)")
            db.execSQL("CREATE TABLE queue (data TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    init {
        // Runs after every field above is set. batchScheduler is not a Component, so it gets no
        // initialize call.
        for (part in listOf(settingsStore, triggerStore, sessionTimer, binding)) part.initialize()
    }

    fun serviceBinding() = binding

    companion object {
        fun checkComponent(part: Any?) {
            checkNotNull(part) { "Component not created" }
        }

        fun checkStore(store: Any?) = checkComponent(store)

        fun checkService(service: Any?) = checkComponent(service)

        fun checkScheduler(scheduler: Any?) = checkComponent(scheduler)
    }
}

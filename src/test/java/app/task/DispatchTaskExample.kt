/*
 * Builds a MessageQueue, OAID preferences, a SessionManager and an AppMeasurementCore on
 * Robolectric's application context. It then runs kinds 0, 26, 23 and 19 in turn and prints each
 * outcome instead of asserting it.
 */
package app.task

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import applog.AppLogConfig
import crash.ControllerArgs
import engine.Engine
import measurement.AppMeasurementCore
import measurement.UploadController
import monitor.IdStore
import oaid.OaidHelper
import oaid.OaidResult
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scheduling.MessageQueue
import sessions.SessionManager

// Does a caller's part: makes real targets, runs a few kinds and prints what each produced.
@RunWith(RobolectricTestRunner::class)
class DispatchTaskExample {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun example() {
        // start() launches the thread, but handler is assigned only in onLooperPrepared. Reading
        // queue.handler before that throws UninitializedPropertyAccessException.
        val queue = MessageQueue("example").apply { start() }
        shadowOf(queue.looper).idle()
        val timer = TimerTask(queue)
        timer.listeners.add(object : TimeListener {
            override fun onTimeEvent(time: Long) = println("kind 0: listener got time $time")
        })
        // Kind 0 on a TimerTask; the printed hasCallbacks shows whether the tick was posted again
        // on the queue's handler.
        val tick = DispatchTask(timer, 0)
        tick.run()
        println("kind 0: tick posted again: ${queue.handler.hasCallbacks(tick)}")

        val prefs = context.getSharedPreferences("oaid", 0)
        // The lambda is the IdProvider, and it always answers example-oaid with limited false.
        val helper = OaidHelper(context, IdStore(prefs)) { OaidResult("example-oaid", false, null) }
        DispatchTask(helper, 26).run()
        // Prints the JSON text that kind 26 left under the oaid key, or null if there is none.
        println("kind 26: stored ${prefs.getString("oaid", null)}")

        val header = JSONObject().put("bd_did", "device-1")
        val manager = SessionManager(AppLogConfig(context, "1.0", 1, header), Handler(Looper.getMainLooper()), Engine())
        DispatchTask(manager, 23).run()
        // Running the main looper's posted work lets the launch event move from pending to
        // device_device-1.
        shadowOf(Looper.getMainLooper()).idle()
        println("kind 23: launch events of device-1: ${manager.getEventStore().get("device_device-1")}")

        val core = AppMeasurementCore(context, Looper.getMainLooper())
        // Goes through the core's helper, which creates both tables on first open.
        core.databaseHelper.writableDatabase.insert("queue", null, ContentValues().apply { put("data", "event-1") })
        // The lambda becomes the controller's uploadListener, but processQueue calls
        // config().uploadListener instead.
        val controller = UploadController(core) { println("kind 19: uploaded $it") }
        DispatchTask(controller, ControllerArgs()).run()
        // componentsInitialized counts initialize calls on UploadParts, to compare with
        // componentsExpected of 5.
        println("kind 19: initialized ${controller.initialized.get()}, ${controller.componentsInitialized} parts")
    }
}

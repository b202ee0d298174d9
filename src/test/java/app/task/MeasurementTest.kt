/*
 * Drives the measurement parts through DispatchTask on Robolectric's paused main looper. The parts
 * are an AppMeasurementCore over the test application, an UploadController whose upload callback
 * records each payload in uploaded, and the core's service binding. start() runs the controller
 * once before every test. resetFlags() restores both feature flags and closes the database so flag
 * values do not carry into other tests. Tests insert rows into the queue and trigger_uris tables
 * directly, then advance the main looper by exact amounts to see when delayed batch uploads fire.
 */
package app.task

import android.content.ContentValues
import android.os.Looper
import android.os.SystemClock
import callback.ServiceCallbackHolder
import crash.ControllerArgs
import measurement.AppMeasurementCore
import measurement.BatchEvent
import measurement.ConfigRefresher
import measurement.FeatureFlags
import measurement.MeasurementStore
import measurement.ServiceConnection
import measurement.TaskRunnable
import measurement.UploadController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private val core = AppMeasurementCore(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
    private val uploaded = ArrayList<String>()
    private val controller = UploadController(core) { uploaded.add(it) }
    /**
     * A getter, so each use asks the helper for the writable database again rather than holding
     * one instance.
     */
    private val database get() = core.databaseHelper.writableDatabase
    private val binding = core.serviceBinding()

    @Before
    fun start() {
        DispatchTask(controller, ControllerArgs()).run()
    }

    @After
    fun resetFlags() {
        FeatureFlags.TRIGGER_URI_MAX_AGE.value = 86400000L
        FeatureFlags.SGTM_BATCH_UPLOAD.value = false
        core.databaseHelper.close()
    }

    private fun queue(data: String) = database.insert("queue", null, ContentValues().apply { put("data", data) })

    private fun trigger(time: Long) = database.insert("trigger_uris", null, ContentValues().apply { put("timestamp_millis", time) })

    private fun triggers() = database.rawQuery("SELECT uri FROM trigger_uris", null).use { it.count }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Pins the upload to exactly millis. For 1000 it idles 999 ms and expects nothing uploaded,
     * then idles 1 ms more and expects exactly one batch payload.
     */
    private fun assertBatchUploadedAfter(millis: Long) {
        idleFor(millis - 1)
        assertTrue(uploaded.isEmpty())
        idleFor(1)
        assertEquals(listOf("batch"), uploaded)
    }

    @Test
    fun controllerStartInitializesPartsDropsStaleTriggersAndProcessesTheQueue() {
        val now = System.currentTimeMillis()
        // Three triggers: now, two days old and two days ahead. With the default max age of
        // 86400000 ms (one day), only the current row is expected to remain.
        listOf(now, now - 2 * 86400000L, now + 2 * 86400000L).forEach { trigger(it) }
        queue("q1")
        // A new controller is used because the shared one was already started in start(). Its run
        // is expected to initialize 5 components and send the queued q1. checkComponent is
        // expected to reject a MeasurementStore built on it.
        val fresh = UploadController(core) { uploaded.add(it) }
        DispatchTask(fresh, ControllerArgs()).run()
        assertTrue(fresh.initialized.get())
        assertEquals(5, fresh.componentsInitialized)
        assertEquals(1, triggers())
        assertEquals(listOf("q1"), uploaded)
        assertTrue(fresh.configTracker.initTime.get() >= now)
        assertThrows(IllegalStateException::class.java) { UploadController.checkComponent(MeasurementStore(fresh)) }
    }

    @Test
    fun maxAgeZeroKeepsTriggersAndTheInitTimeIsKept() {
        // Max age 0 is expected to drop no trigger, even one stamped at time 1. An init time of 5
        // set beforehand is expected to carry over into configTracker rather than be replaced by
        // the current time.
        FeatureFlags.TRIGGER_URI_MAX_AGE.value = 0L
        trigger(1)
        controller.initTime.set(5)
        DispatchTask(controller, ControllerArgs()).run()
        assertEquals(1, triggers())
        assertEquals(5, controller.configTracker.initTime.get())
    }

    @Test
    fun schedulerProcessesTheQueue() {
        queue("q1")
        // After the scheduler runs with true, q1 is uploaded and the queue table is expected to be
        // empty.
        DispatchTask(controller.scheduler, true).run()
        assertEquals(listOf("q1"), uploaded)
        assertEquals(0, database.rawQuery("SELECT * FROM queue", null).use { it.count })
    }

    @Test
    fun serviceDisconnectIsHandled() {
        // The binding starts connected so the disconnect has something to end. Afterwards the
        // service must report unavailable and a log line must mention AppMeasurementService.
        binding.connected = true
        DispatchTask(ServiceConnection(binding)).run()
        assertFalse(binding.isServiceAvailable())
        assertTrue(ShadowLog.getLogsForTag("Measurement").last().msg.contains("AppMeasurementService"))
    }

    @Test
    fun connectedWorkRunsOnTheWorker() {
        var ran = false
        binding.runWhenConnected { ran = true }
        // The connected callback is not expected to run inside the dispatch. It runs only once the
        // main looper executes its due tasks (idleFor(0)).
        DispatchTask(ServiceCallbackHolder(ServiceConnection(binding)), 17).run()
        assertFalse(ran)
        idleFor(0)
        assertTrue(ran && binding.isServiceAvailable())
    }

    /**
     * Moves into the background 700 ms after the current elapsed realtime, with the binding
     * connected, batch upload on and one queued batch. It returns that elapsed time.
     */
    private fun background(): Long {
        val elapsed = SystemClock.elapsedRealtime() + 700
        binding.connected = true
        FeatureFlags.SGTM_BATCH_UPLOAD.value = true
        queue("batch")
        DispatchTask(BatchEvent(core, elapsed, 1234L), 18).run()
        return elapsed
    }

    @Test
    fun backgroundingRecordsStateSendsSnapshotAndSchedulesPreviewUploadAfter1s() {
        // Service version 242600 and the app's own package as preview key lead to the expected
        // results. A snapshot is delivered with engaged_time 700, the pending 60 s timeout is
        // removed, and the batch uploads after 1000 ms.
        core.settingsStore.prefs.edit().putLong("service_version", 242600).apply()
        core.config.previewKey = core.context.packageName
        val timeout = core.sessionTimer.sessionTracker.timeoutTask
        core.worker.postDelayed(timeout, 60000)
        background()
        assertTrue(core.settingsStore.prefs.getBoolean("in_background", false))
        assertTrue(core.sessionTimer.backgrounded)
        assertEquals(700, core.sessionTimer.sessionTracker.engagedTime)
        assertFalse(core.worker.hasCallbacks(timeout))
        assertEquals(700, binding.delivered.single().getLong("engaged_time"))
        assertBatchUploadedAfter(1000)
    }

    @Test
    fun oldServiceGetsNoSnapshotAndOtherPackagesWaitForTheLatencyFlag() {
        // Version 242599 is expected to get no snapshot. Without the preview key set, the batch
        // waits 30000 ms instead of 1000.
        core.settingsStore.prefs.edit().putLong("service_version", 242599).apply()
        background()
        assertTrue(binding.delivered.isEmpty())
        assertBatchUploadedAfter(30000)
    }

    @Test
    fun refresherSchedulesTheBatchUploadAfterItsDelay() {
        queue("batch")
        // The config refresher is expected to schedule the queued batch 5000 ms later.
        DispatchTask(ConfigRefresher(core), 20).run()
        assertBatchUploadedAfter(5000)
    }

    @Test
    fun eligibleAppRegistersItsTriggerOnItsOwnThreadAfterCancellingThePendingOne() {
        // Eligibility status 1 lets registration proceed. A stale pending task is set beforehand
        // so the test can show it gets cancelled.
        core.settingsStore.prefs.edit().putLong("eligibility_status", 1).apply()
        val earlier = TaskRunnable(core.triggerStore, 3)
        core.triggerStore.pendingTask = earlier
        DispatchTask(core, 21).run()
        val end = System.currentTimeMillis() + 5000
        // Registration happens on another thread, so the test polls every 10 ms for up to 5 s
        // until the trigger row appears.
        while (triggers() == 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(1, triggers())
        // Running the earlier task afterwards still leaves one row, which shows it was cancelled
        // rather than run again.
        earlier.run()
        assertEquals(1, triggers())
    }

    @Test
    fun ineligibleAppOnlyWarns() {
        // With no eligibility status stored, only a warning is logged and no pending task is set.
        DispatchTask(core, 21).run()
        assertEquals("registerTrigger called but app not eligible", ShadowLog.getLogsForTag("Measurement").last().msg)
        assertEquals(null, core.triggerStore.pendingTask)
    }
}

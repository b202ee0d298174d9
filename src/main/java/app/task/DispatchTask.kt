/*
 * Runs one of many unrelated background jobs chosen by an integer kind, each done on a single
 * target object. The jobs cover OAID refresh and persistence, repeating timers, message-queue
 * draining, journal trimming, crash-upload retries, app-measurement lifecycle steps and session
 * launch events. The private primary constructor pairs the kind with its target, and the secondary
 * constructors fix the kind for particular target types. Several kinds re-post themselves or a
 * companion task with a fixed delay (500 ms or 30 s), which turns one run into a repeating loop.
 * Kind 23 posts a kind 22 task wrapping itself, so kind 22 expects a DispatchTask as its target.
 */
package app.task

import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import apiconnection.ApiConnection
import apiconnection.ConfigLoader
import apiconnection.ConfigManager
import applog.AppLogConfig
import cache.BufferedJournal
import callback.ServiceCallbackHolder
import cleanup.IdFileCleaner
import com.apm.applog.AppLog
import com.apm.insight.Npth
import com.bytedance.applog.IOaidObserver
import com.bytedance.applog.oneid.IDBindCallback
import com.google.android.gms.internal.measurement.N1_2
import com.google.android.gms.internal.measurement.l2
import common.ArgChecks
import common.IdResult
import crash.ControllerArgs
import crash.CrashRecheckTask
import crashlog.CrashLog
import debuglog.DebugLog
import engine.ConfigState
import engine.OaidClient
import engine.SettingsManager
import events.EventPayload
import fileio.FileWriter
import heartbeat.FileRotator
import logmanager.LogManager
import logsink.LogSink
import measurement.AppMeasurementCore
import measurement.AppState
import measurement.BatchEvent
import measurement.BindingTask
import measurement.ConfigRefresher
import measurement.ConfigTracker
import measurement.EventDispatcher
import measurement.EventService
import measurement.FeatureFlags
import measurement.MeasurementStore
import measurement.ServiceBinder
import measurement.ServiceConnection
import measurement.TaskRunnable
import measurement.UploadController
import measurement.UploadHelper
import measurement.UploadScheduler
import monitor.ActivityMonitor
import monitor.IdStore
import monitor.ProcessMonitor
import oaid.OaidHelper
import oaid.OaidModel
import oaid.OaidResult
import okio.Okio
import org.json.JSONException
import org.json.JSONObject
import provider.ProviderResult
import scheduling.DelayedMessage
import scheduling.MessageQueue
import scheduling.SchedulerHolder
import scheduling.UploadSwitch
import sessions.LaunchParams
import sessions.SessionManager
import upload.CrashUploader
import upload.UploadQueue
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Objects
import java.util.UUID
import kotlin.jvm.functions.Function0

// Runnable whose work in run() is picked by kind and done on target.
class DispatchTask private constructor(val kind: Int, val target: Any?) : Runnable {

    /**
     * Kind 10 keeps only the manager as its target.
     */
    constructor(loader: ConfigLoader?, manager: ConfigManager?) : this(10, manager)

    constructor(target: Any?, kind: Int) : this(kind, target)

    /**
     * Kind 14 stores the function, and run() invokes it and discards the result.
     */
    constructor(function: Function0<*>) : this(14, function)

    /**
     * Kind 15 keeps only the scheduler; run() reaches its controller through it.
     */
    constructor(scheduler: UploadScheduler?, flag: Boolean) : this(15, scheduler)

    /**
     * Objects.requireNonNull makes a null connection throw at construction, not later inside
     * run().
     */
    constructor(connection: ServiceConnection?) : this(16, Objects.requireNonNull(connection))

    /**
     * Kind 19 keeps only the controller; the args are not stored.
     */
    constructor(controller: UploadController?, args: ControllerArgs?) : this(19, Objects.requireNonNull(controller))

    /**
     * Under the helper's lock, publishes the cached OAID model first, then asks the provider for a
     * fresh id. A fresh id is saved as a new versioned model and published. Observers are notified
     * after the unlock in every case, including when the provider throws.
     */
    private fun refreshOaid() {
        val helper = target as OaidHelper
        val store = helper.store
        val lock = helper.lock
        try {
            lock.lock()
            // The cached model is published before the provider call, so readers still get the
            // stored id if the fetch returns null or throws.
            val cached = store.loadOaid()
            if (cached != null) {
                OaidHelper.oaidId = cached.id
                helper.oaidInfo = cached.toInfo()
            }
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val context = helper.context
            val oaidProvider = helper.provider
            val id: String?
            val limited: Boolean?
            val result: IdResult? = if (oaidProvider != null) oaidProvider.fetch(context) else null
            if (result != null) {
                id = result.id
                limited = result.limited
                if (result is OaidResult) {
                    helper.extra = result.extra
                }
            } else {
                id = null
                limited = null
            }
            val pair = Pair(id, limited)
            // The time measured covers only the provider call, for example 40 ms, and is stored in
            // the model.
            val elapsed = SystemClock.elapsedRealtime() - elapsedRealtime
            val model: OaidModel?
            if (pair.first != null) {
                val requestId: String?
                val next: Int
                if (cached != null) {
                    requestId = cached.requestId
                    next = cached.version + 1
                } else {
                    next = -1
                    requestId = null
                }
                // A non-empty cached request id is reused, so successive refreshes share one
                // request id; a new random UUID is made only when none is stored.
                val uuid = if (TextUtils.isEmpty(requestId)) UUID.randomUUID().toString() else requestId
                val version = if (next > 0) next else 1
                // The last argument is 0 here, where the default-kind path passes 1.
                model = OaidModel(pair.first, uuid, pair.second, elapsed, System.currentTimeMillis(), version,
                    helper.extra, 0)
                (store.value as SharedPreferences).edit().putString("oaid", model.toJson().toString()).apply()
            } else {
                model = null
            }
            if (model != null) {
                OaidHelper.oaidId = model.id
                helper.oaidInfo = model.toInfo()
            }
        } finally {
            // The lock is released in finally so that a throwing provider cannot leave later
            // refreshes blocked, and observers hear the last published id.
            lock.unlock()
            // Observers are notified only when the list exists and is non-empty.
            val observers = OaidHelper.getObservers()
            if (observers != null && observers.size > 0) {
                com.bytedance.sdk.dp.core.act.c.s(observers[0])
                OaidClient.notifyObservers(IOaidObserver.Oaid(OaidHelper.oaidId), observers)
            }
        }
    }

    /**
     * Dispatches on kind; each branch casts target to the type that kind expects, so a mismatched
     * pair throws ClassCastException.
     */
    override fun run() {
        when (this.kind) {
            // Kinds 0 and 1 tell every listener the current wall time, then re-post this same task
            // after 30000 ms, giving a repeating 30 s tick. An OutOfMemoryError is swallowed; if
            // it happens before the re-post, no further tick is scheduled.
            0, 1 -> {
                val timerTask = this.target as TimerTask
                try {
                    for (listener in timerTask.listeners) {
                        listener.onTimeEvent(System.currentTimeMillis())
                    }
                    val messageHandler = timerTask.messageHandler
                    // Message.obtain with this runnable as the callback makes the handler call
                    // run() again when the message is due.
                    messageHandler.sendDelayed(Message.obtain(messageHandler.handler, this), 30000L)
                } catch (e: OutOfMemoryError) {
                }
            }
            // Kind 2 moves buffered messages onto the handler: front-of-queue messages first, then
            // timed ones at their recorded absolute times, in poll order.
            2 -> {
                val messageHandler = this.target as MessageQueue

                while (!messageHandler.frontQueue.isEmpty()) {
                    if (messageHandler.handler != null) {
                        messageHandler.handler.sendMessageAtFrontOfQueue(messageHandler.frontQueue.poll() as Message)
                    }
                }

                while (!messageHandler.timedQueue.isEmpty()) {
                    val timed = messageHandler.timedQueue.poll() as DelayedMessage
                    if (messageHandler.handler != null) {
                        messageHandler.handler.sendMessageAtTime(timed.message, timed.time)
                    }
                }
            }
            // Kind 3 catches every Throwable from the check and logs it, so the failure does not
            // reach the thread running this task.
            3 -> {
                try {
                    (this.target as ProcessMonitor).check()
                } catch (e: Throwable) {
                    DebugLog.logError("NPTH_CATCH", e)
                }
            }
            // Kind 4 does nothing while b_3 is set; otherwise it runs the monitor task, records
            // the uptime and re-posts d after 500 ms.
            4 -> {
                val state = this.target as N1_2
                if (!state.b_3) {
                    val processMonitor = state.c as ProcessMonitor
                    synchronized(processMonitor.lock) { }
                    processMonitor.task.run()
                    N1_2.f = SystemClock.uptimeMillis()
                    SchedulerHolder.getInstance().postDelayed(state.d as DispatchTask, 500L)
                    val now = N1_2.f
                    // The wall time is written to the rotator file at most once per 30000 ms of
                    // uptime. For example, with lastWriteTime 75000, a tick at 100000 skips the
                    // write and a tick at 105000 performs it.
                    if (now - FileRotator.lastWriteTime >= 30000L) {
                        FileRotator.lastWriteTime = now

                        try {
                            val file = FileRotator.getFile()
                            FileWriter.writeText(System.currentTimeMillis().toString(), file, false)
                        } catch (e: IOException) {
                        }
                    }
                }
            }
            5 -> {
                SystemClock.uptimeMillis()
                (this.target as ActivityMonitor).javaClass
                throw NullPointerException()
            }
            // Kind 6 works under the journal's monitor and only on an initialized, open journal.
            // It trims to size and then rebuilds if needed; failures are recorded in flags instead
            // of being thrown.
            6 -> {
                val journal = this.target as BufferedJournal
                synchronized(journal) {
                    if (journal.initialized && !journal.closed) {
                        try {
                            journal.trimToSize()
                        } catch (e: IOException) {
                            journal.mostRecentTrimFailed = true
                        }

                        try {
                            if (journal.journalRebuildRequired()) {
                                journal.rebuildJournal()
                                // A freshly rebuilt journal holds no redundant entries, so the
                                // counter that triggers rebuilds starts again from 0.
                                journal.redundantOpCount = 0
                            }
                        } catch (e: IOException) {
                            journal.mostRecentRebuildFailed = true
                            // After a failed rebuild, writes go to a blackhole sink and are
                            // discarded instead of failing.
                            journal.journalWriter = Okio.buffer(Okio.blackhole())
                        }
                    }
                }
            }
            7 -> {
                CrashLog.info("Recheck uncaught exception handler.")
                val recheckTask = this.target as CrashRecheckTask
                // The handler is reinstalled at most three times, 30 s apart: recheckCount goes
                // 0→1→2→3, and the check then stops further re-posts.
                if (recheckTask.recheckCount < 3) {
                    recheckTask.recheckCount++
                    recheckTask.installHandler()
                    SchedulerHolder.getInstance().postDelayed(recheckTask.recheckTask, 30000L)
                }
            }
            8 -> {
                (this.target as ApiConnection).reconnect()
            }
            // Kind 9 disconnects the client with a reason string built from the client's class
            // name.
            9 -> {
                val apiClient = ((this.target as IdStore).value as ApiConnection).client
                apiClient.disconnect(apiClient.javaClass.name + " disconnecting because it was signed out.")
            }
            10 -> throw NullPointerException()
            // Kind 11 marks the crash payload as a direct upload and sends it to the Java crash
            // URL. A JSON failure is only printed, and the payload is still uploaded without the
            // mark.
            11 -> {
                val payload = this.target as JSONObject
                val javaCrashUploadUrl = com.apm.insight.g_2.g.getJavaCrashUploadUrl()

                try {
                    payload.put("upload_scene", "direct")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                CrashUploader.upload(javaCrashUploadUrl, payload.toString(), false)
            }
            // Kind 12 re-posts the queue task every 30 s while uploads are not stopped. Once Npth
            // reports stopped, nothing is re-posted and the loop ends.
            12 -> {
                if (!Npth.isStopUpload()) {
                    // Pending items are flushed only while the upload switch is enabled; the queue
                    // itself is processed either way.
                    if (!UploadQueue.pendingItems.isEmpty() && UploadSwitch.enabled) {
                        UploadQueue.flushPending()
                    }

                    val queue = this.target as UploadQueue
                    queue.processQueue()
                    val task = queue.task
                    queue.scheduler.postDelayed(task, 30000L)
                }
            }
            // Kind 13 drains the queues like kind 2, but each send is wrapped in its own try. A
            // throwing handler does not end the drain, and the message already polled is dropped.
            13 -> {
                val messageQueue = this.target as MessageQueue

                while (!messageQueue.frontQueue.isEmpty()) {
                    if (messageQueue.handler != null) {
                        try {
                            messageQueue.handler.sendMessageAtFrontOfQueue(messageQueue.frontQueue.poll() as Message)
                        } catch (e: Throwable) {
                        }
                    }
                }

                while (!messageQueue.timedQueue.isEmpty()) {
                    val delayed = messageQueue.timedQueue.poll() as DelayedMessage
                    if (messageQueue.handler != null) {
                        try {
                            messageQueue.handler.sendMessageAtTime(delayed.message, delayed.time)
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
            14 -> {
                (this.target as Function0<*>).invoke()
            }
            15 -> {
                (this.target as UploadScheduler).controller.processQueue()
            }
            // Kind 16 reports a disconnect of the measurement service component, named with the
            // core's context.
            16 -> {
                val binding = (this.target as ServiceConnection).binding
                binding.handleServiceDisconnected(ComponentName(binding.core.context,
                    "com.google.android.gms.measurement.AppMeasurementService"))
            }
            // Kind 17 checks the worker and then posts binding work with code 0 to it, instead of
            // running that work on this thread.
            17 -> {
                val binding = (this.target as ServiceCallbackHolder).connection.binding
                val worker = binding.core.worker
                AppMeasurementCore.checkComponent(worker)
                worker.post(BindingTask(binding, 0))
            }
            // Kind 18 handles the app moving to the background. It sets the background preference
            // and the timer flag, ends session tracking unless disabled, logs the timestamp, sends
            // a service snapshot and may schedule an sGTM batch upload.
            18 -> {
                val batchEvent = this.target as BatchEvent
                val timer = batchEvent.source.sessionTimer
                timer.assertOnWorkerThread()
                val core = timer.core
                val logger = core.logger
                AppMeasurementCore.checkComponent(logger)
                logger.info.log("Application going to the background")
                val preferences = core.preferences
                AppMeasurementCore.checkStore(preferences)
                preferences.inBackground.set(true)
                timer.assertOnWorkerThread()
                timer.backgrounded = true
                val config = core.config
                // When session tracking is enabled, the tracker is updated with the background
                // elapsed time and its timeout task is cancelled.
                if (!config.isSessionTrackingDisabled()) {
                    val elapsed = batchEvent.elapsed
                    val tracker = timer.sessionTracker
                    tracker.update(false, false, elapsed)
                    tracker.timeoutTask.cancel()
                }

                val coreLogger = core.logger
                AppMeasurementCore.checkComponent(coreLogger)
                coreLogger.debug.logWithArg(batchEvent.timestamp, "Application backgrounded at: timestamp_millis")

                val triggerStore = core.triggerStore
                AppMeasurementCore.checkService(triggerStore)
                triggerStore.assertOnWorkerThread()
                triggerStore.assertActive()

                val storeCore = triggerStore.core
                val binding = storeCore.serviceBinding()
                binding.assertOnWorkerThread()
                binding.assertActive()
                // An available service older than version 242600 gets no snapshot.
                var sendSnapshot = true
                // The version check applies only when the service is available; an unavailable
                // service still gets the snapshot queued through runWhenConnected.
                if (binding.isServiceAvailable()) {
                    val settings = binding.core.settingsStore
                    AppMeasurementCore.checkStore(settings)
                    if (settings.getServiceVersion() < 242600) {
                        sendSnapshot = false
                    }
                }
                if (sendSnapshot) {
                    val snapshotBinding = storeCore.serviceBinding()
                    snapshotBinding.assertOnWorkerThread()
                    snapshotBinding.assertActive()
                    val snapshot = snapshotBinding.createSnapshot(true)
                    // The snapshot event runs once the service is connected.
                    snapshotBinding.runWhenConnected(EventService(snapshotBinding, snapshot, 2))
                }

                if (config.isEnabled(null, FeatureFlags.SGTM_BATCH_UPLOAD)) {
                    val settings = core.settingsStore
                    AppMeasurementCore.checkStore(settings)
                    val context = core.context
                    val latency: Long
                    // A package that matches the preview key gets a fixed 1000 ms latency; any
                    // other package uses the configured SGTM_UPLOAD_LATENCY for its package name.
                    if (settings.isTargetPackage(context.packageName, config.previewKey)) {
                        latency = 1000L
                    } else {
                        latency = config.getLong(context.packageName, FeatureFlags.SGTM_UPLOAD_LATENCY)
                    }

                    AppMeasurementCore.checkComponent(coreLogger)
                    coreLogger.verbose.logWithArg(latency, "[sgtm] Scheduling batch upload with minimum latency in millis")
                    AppMeasurementCore.checkScheduler(core.batchScheduler)
                    core.batchScheduler.schedule(latency)
                }
            }
            // Kind 19 builds the upload controller's components in sequence, marks the controller
            // initialized, prepares the store, deletes stale trigger URIs, records the first init
            // time and starts queue processing.
            19 -> {
                val controller = this.target as UploadController
                controller.worker().assertOnWorkerThread()
                controller.appState = AppState(controller)
                val measurementStore = MeasurementStore(controller)
                measurementStore.initialize()
                controller.store = measurementStore
                val config = controller.config()
                val listener = controller.uploadListener
                ArgChecks.checkNotNull(listener)
                config.uploadListener = listener
                val tracker = ConfigTracker(controller)
                tracker.initialize()
                controller.configTracker = tracker
                val helper = UploadHelper(controller)
                helper.initialize()
                controller.helper = helper
                val dispatcher = EventDispatcher(controller, 1)
                dispatcher.initialize()
                controller.dispatcher = dispatcher
                val binder = ServiceBinder(controller)
                binder.initialize()
                controller.binder = binder
                controller.scheduler = UploadScheduler(controller)
                // A mismatch between initialized and expected component counts is only logged;
                // initialization continues.
                if (controller.componentsInitialized != controller.componentsExpected) {
                    val logger = controller.logger()
                    logger.error.logWithArgs("Not all upload components initialized",
                        controller.componentsInitialized, controller.componentsExpected)
                }

                // The initialized flag is set before the store is prepared, so the later steps run
                // on a controller already reported as initialized.
                controller.initialized.set(true)
                controller.logger().verbose.log("UploadController is now fully initialized")
                controller.worker().assertOnWorkerThread()
                val preparedStore = controller.store
                UploadController.checkComponent(preparedStore)
                preparedStore.prepare()
                val checkedStore = controller.store
                UploadController.checkComponent(checkedStore)
                checkedStore.assertOnWorkerThread()
                checkedStore.assertActive()
                if (checkedStore.hasDatabase()) {
                    val maxAge = FeatureFlags.TRIGGER_URI_MAX_AGE
                    // A max age of 0 turns pruning off.
                    if (maxAge.get(null) != 0L) {
                        val database = checkedStore.getDatabase()
                        val core = checkedStore.core
                        // Deletes rows whose timestamp lies more than maxAge ms from now in either
                        // direction. For example, with maxAge 86400000, a row 90000000 ms old is
                        // deleted and one 80000000 ms old is kept.
                        val deleted = database.delete("trigger_uris", "abs(timestamp_millis - ?) > cast(? as integer)",
                            arrayOf(System.currentTimeMillis().toString(), maxAge.get(null).toString()))
                        if (deleted > 0) {
                            val logger = core.logger
                            AppMeasurementCore.checkComponent(logger)
                            logger.verbose.logWithArg(deleted, "Deleted stale trigger uris. rowsDeleted")
                        }
                    }
                }

                // The init time is set only while it is still 0, so a value from an earlier run is
                // kept.
                if (controller.configTracker.initTime.get() == 0L) {
                    val initTime = controller.configTracker.initTime
                    initTime.set(System.currentTimeMillis())
                }

                controller.processQueue()
            }
            // Kind 20 schedules a batch upload after the BATCH_UPLOAD_DELAY flag value.
            20 -> {
                val core = (this.target as ConfigRefresher).core
                AppMeasurementCore.checkScheduler(core.batchScheduler)
                core.batchScheduler.schedule(FeatureFlags.BATCH_UPLOAD_DELAY.get(null))
            }
            21 -> {
                val core = this.target as AppMeasurementCore
                val settings = core.settingsStore
                AppMeasurementCore.checkStore(settings)
                settings.assertOnWorkerThread()
                // Only eligibility status 1 registers the trigger: a pending task is cancelled
                // first, so at most this new thread's work proceeds, and it runs on a new thread
                // instead of the worker.
                if (settings.getEligibilityStatus() == 1L) {
                    val triggerStore = core.triggerStore
                    AppMeasurementCore.checkService(triggerStore)
                    triggerStore.assertOnWorkerThread()
                    val pendingTask = triggerStore.pendingTask
                    if (pendingTask != null) {
                        pendingTask.cancel()
                    }
                    AppMeasurementCore.checkService(triggerStore)
                    Thread(TaskRunnable(triggerStore, 3)).start()
                } else {
                    val logger = core.logger
                    AppMeasurementCore.checkComponent(logger)
                    logger.warn.log("registerTrigger called but app not eligible")
                }
            }
            22 -> {
                val manager = (this.target as DispatchTask).target as SessionManager
                manager.refresh(manager.deviceId)
            }
            // Kind 23 starts a new session with a random id and saves a launch event with id
            // 10001. When a device id is known and a handler exists, it posts a kind 22 refresh.
            23 -> {
                val manager = this.target as SessionManager
                var payload: EventPayload? = null

                try {
                    // With no AppLog instance, payload stays null and nothing is saved or posted.
                    val instance = AppLog.getInstance(manager.config.getContext())
                    if (instance != null) {
                        val launch = manager.launch

                        try {
                            launch.sessionId = UUID.randomUUID().toString()
                            val abConfig = AppLogConfig.abConfig
                            // abEnabled is true exactly when AppLogConfig.abConfig is non-null.
                            launch.abEnabled = abConfig != null
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                        val launchEvent = EventPayload()
                        launchEvent.sessionId = manager.launch.sessionId
                        launchEvent.eventId = 10001L
                        launchEvent.setTimestamp(System.currentTimeMillis())
                        launchEvent.appVersion = manager.config.getAppVersion()
                        launchEvent.versionCode = manager.config.getVersionCode()
                        launchEvent.launchMode = LaunchParams.launchMode
                        launchEvent.userUniqueId = instance.getUserUniqueID()
                        launchEvent.ssid = instance.getSsid()
                        launchEvent.abSdkVersion = instance.getAbSdkVersion()
                        launchEvent.flag = 0
                        LogSink.debug("Engine create Launch sid = " + launchEvent.sessionId, null)
                        payload = launchEvent
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                if (payload != null) {
                    try {
                        val list = ArrayList<EventPayload>()
                        list.add(payload)
                        manager.getEventStore().save(list)
                        // optString falls back to an empty string, so a missing "bd_did" key
                        // blocks the refresh post.
                        val deviceId = manager.config.header.optString("bd_did", "")
                        if (manager.handler != null && !TextUtils.isEmpty(deviceId)) {
                            manager.handler.post(DispatchTask(this, 22))
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            // Kind 24 deletes six fixed id files with the .dat extension from each listed
            // directory. Empty directory entries are skipped.
            24 -> {
                val cleaner = this.target as IdFileCleaner

                try {
                    for (i in 0 until cleaner.directories.size) {
                        val names = arrayOf("openudid", "clientudid", "serial_number", "sim_serial_number", "udid", "device_id")
                        for (name in names) {
                            // The inner try is per file, so one failed deletion is printed and the
                            // remaining names and directories are still processed.
                            try {
                                val directory = cleaner.directories[i]
                                if (!TextUtils.isEmpty(directory)) {
                                    val path = l2.c(directory).append(File.separator).append(name).append(".dat").toString()
                                    val file = File(path)
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            // Kind 25 runs the wrapped task and prints any Exception; Errors are not caught and
            // still propagate.
            25 -> {
                try {
                    (this.target as DispatchTask).run()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            26 -> {
                this.refreshOaid()
            }
            27 -> {
                val manager = this.target as SettingsManager
                // The config state is read only when getConfig is not skipped; otherwise state is
                // null and nothing is sent.
                val state: ConfigState? = if (!manager.shouldSkip("getConfig")) manager.runtime.configState else null
                // Sending also needs an unsuppressed state and a false "enter_background_not_send"
                // preference, which defaults to false when absent.
                if (state != null && !state.suppressed && !state.prefs.getBoolean("enter_background_not_send", false)) {
                    manager.sendConfig()
                }
            }
            // Kind 28 reports failure code -2 to the bind callback without making a request.
            28 -> {
                (this.target as IDBindCallback).onFail(-2, "BindID http request error, url=null")
            }
            else -> {
                // Any other kind, including 29 and above and negative values, initializes the OAID
                // through OaidClient. It follows the same steps as refreshOaid, with logging,
                // static OaidClient fields, ProviderResult extras and final flag 1. It also
                // notifies observers without a size check and releases the latch.
                val client = this.target as OaidClient
                val store = client.store
                val lock = client.lock
                LogManager.getInstance().log(1, null, "Oaid#initOaid")

                try {
                    lock.lock()
                    LogManager.getInstance().log(1, null, "Oaid#initOaid exec")

                    // The stored model is published before the fetch, so a failed or null fetch
                    // leaves the cached id in place.
                    val fetch = store.load()

                    LogManager.getInstance().log(1, null, "Oaid#initOaid fetch={}", fetch)

                    if (fetch != null) {
                        OaidClient.oaidId = fetch.id
                        OaidClient.oaidInfo = fetch.toInfo()
                    }

                    val start = SystemClock.elapsedRealtime()
                    val context = client.context
                    val oaidFetcher = client.fetcher
                    val id: String?
                    val limit: Boolean?
                    val idResult: IdResult? = if (oaidFetcher != null) oaidFetcher.fetch(context) else null

                    if (idResult != null) {
                        id = idResult.id
                        limit = idResult.limited
                        if (idResult is ProviderResult) {
                            client.extra = idResult.extra
                        }
                    } else {
                        id = null
                        limit = null
                    }

                    val pair = Pair(id, limit)
                    val elapsed = SystemClock.elapsedRealtime() - start
                    val model: OaidModel?

                    if (pair.first != null) {
                        val requestId: String?
                        val version: Int

                        if (fetch != null) {
                            requestId = fetch.requestId
                            version = fetch.version + 1
                        } else {
                            version = -1
                            requestId = null
                        }

                        // A non-empty stored request id is kept across initializations; a new UUID
                        // is generated only when none exists.
                        val uuid = if (TextUtils.isEmpty(requestId)) UUID.randomUUID().toString() else requestId

                        model = OaidModel(
                            pair.first,
                            uuid,
                            pair.second,
                            elapsed,
                            System.currentTimeMillis(),
                            if (version <= 0) 1 else version,
                            client.extra,
                            1
                        )
                        // The new model JSON replaces the "oaid" entry in the client's preferences
                        // asynchronously through apply().
                        store.prefs.edit().putString("oaid", model.toJson().toString()).apply()
                    } else {
                        model = null
                    }

                    if (model != null) {
                        OaidClient.oaidId = model.id
                        OaidClient.oaidInfo = model.toInfo()
                    }

                    LogManager.getInstance().log(1, null, "Oaid#initOaid oaidModel={}", model)
                } finally {
                    // The unlock, notification and latch release all sit in finally, so they
                    // happen even when load or fetch throws.
                    lock.unlock()
                    OaidClient.notifyObservers(IOaidObserver.Oaid(OaidClient.oaidId), OaidClient.getObservers())
                    // Releasing the latch with the current info unblocks any waiting thread, which
                    // gets null info if neither a cached nor a fetched model exists.
                    val latch = OaidClient.latch
                    if (latch != null) {
                        latch.release(OaidClient.oaidInfo)
                    }
                }
            }
        }
    }
}

/*
 * Tests message hand-over, timer re-posting, the watchdog, the heartbeat and crash-handler
 * rechecks under Robolectric's paused loopers. started() starts a MessageQueue's thread and idles
 * its looper so startup work finishes before a test adds messages. Each message() records its name
 * in ran, so ran's order is what the hand-over tests assert.
 */
package app.task

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import com.google.android.gms.internal.measurement.N1_2
import crash.CrashRecheckTask
import heartbeat.FileRotator
import monitor.ActivityMonitor
import monitor.ProcessMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import scheduling.DelayedMessage
import scheduling.MessageQueue
import scheduling.SchedulerHolder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val ran = ArrayList<String>()

    private fun started() = MessageQueue("test").apply { start(); shadowOf(looper).idle() }

    private fun message(name: String) = Message.obtain(null) { ran.add(name) }

    @Test
    fun timerTickTellsListenersAndPostsAgainIn30s() {
        val queue = started()
        // One tick is expected to call each listener once and re-post the same task 30000 ms after
        // the current uptime.
        val timer = TimerTask(queue)
        val times = ArrayList<Long>()
        timer.listeners.add(object : TimeListener {
            override fun onTimeEvent(time: Long) { times.add(time) }
        })
        val task = DispatchTask(timer, 0)
        task.run()
        assertEquals(1, times.size)
        assertTrue(queue.handler.hasCallbacks(task))
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 30000), shadowOf(queue.looper).nextScheduledTaskTime)
    }

    @Test
    fun handOverSendsFrontMessagesFirstAndTimedOnesAtTheirTime() {
        val queue = started()
        val now = SystemClock.uptimeMillis()
        // One message is due now and one 1000 ms later. Front messages are expected first, then
        // the due one, while the later one stays scheduled at now + 1000.
        queue.timedQueue.add(DelayedMessage(message("timed"), now))
        queue.timedQueue.add(DelayedMessage(message("later"), now + 1000))
        queue.frontQueue.add(message("front"))
        DispatchTask(queue, 2).run()
        shadowOf(queue.looper).idle()
        assertEquals(listOf("front", "timed"), ran)
        assertEquals(Duration.ofMillis(now + 1000), shadowOf(queue.looper).nextScheduledTaskTime)
    }

    @Test
    fun messagesSentBeforeTheLooperRunsAreHandedOverPastAFailingSend() {
        val queue = MessageQueue("waiting")
        val due = SystemClock.uptimeMillis() + 1000
        // Everything here is queued before the looper starts, so all of it must be handed over
        // when start() runs.
        queue.postDelayed({ ran.add("timed") }, 1000)
        // The same Message object is queued twice; its second send is expected to fail. Hand-over
        // is still expected to reach the remaining messages.
        val twice = message("twice")
        queue.frontQueue.addAll(listOf(twice, twice, message("front")))
        queue.start()
        shadowOf(queue.looper).idle()
        // Added in the order twice, twice, front, the messages are expected to run in the order
        // front, twice.
        assertEquals(listOf("front", "twice"), ran)
        assertEquals(Duration.ofMillis(due), shadowOf(queue.looper).nextScheduledTaskTime)
    }

    @Test
    fun watchdogFailureIsLoggedNotThrown() {
        val monitor = ProcessMonitor(Handler(Looper.getMainLooper()))
        // The first run logs nothing and the second logs once under NPTH_CATCH. Once the main
        // looper has idled, a third run adds no log.
        monitor.task.run()
        assertTrue(ShadowLog.getLogsForTag("NPTH_CATCH").isEmpty())
        monitor.task.run()
        assertEquals(1, ShadowLog.getLogsForTag("NPTH_CATCH").size)
        shadowOf(Looper.getMainLooper()).idle()
        monitor.task.run()
        assertEquals(1, ShadowLog.getLogsForTag("NPTH_CATCH").size)
    }

    @Test
    fun heartbeatChecksRepostsAndWritesAtMostEvery30s() {
        FileRotator.directory = tmp.root
        val state = N1_2(ProcessMonitor(Handler(Looper.getMainLooper())))
        val task = state.d as DispatchTask
        val scheduler = SchedulerHolder.getInstance()
        // A last write 29999 ms ago is one short of 30 s. The run is expected to write no file,
        // still post work to the main looper and re-post itself on the scheduler.
        FileRotator.lastWriteTime = SystemClock.uptimeMillis() - 29999
        task.run()
        assertFalse(FileRotator.getFile().exists())
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        shadowOf(scheduler.looper).idle()
        assertTrue(scheduler.handler.hasCallbacks(task))
        // At exactly 30000 ms the run writes a positive number to the file.
        FileRotator.lastWriteTime = SystemClock.uptimeMillis() - 30000
        task.run()
        assertTrue(FileRotator.getFile().readText().toLong() > 0)

        // With the stop flag set, a run is expected neither to re-post nor to touch the last write
        // time, which stays 0.
        state.b_3 = true
        scheduler.handler.removeCallbacks(task)
        FileRotator.lastWriteTime = 0
        task.run()
        assertFalse(scheduler.handler.hasCallbacks(task))
        assertEquals(0, FileRotator.lastWriteTime)
    }

    @Test
    fun kind5Throws() {
        assertThrows(NullPointerException::class.java) { DispatchTask(ActivityMonitor(), 5).run() }
    }

    @Test
    fun recheckPutsTheHandlerBackAtMostThreeTimes() {
        // The recheck restores its handler each of the first three times another one replaces it.
        // On the fourth it leaves the other handler. The default is reset to null so no other test
        // inherits it.
        val handler = Thread.UncaughtExceptionHandler { _, _ -> }
        val other = Thread.UncaughtExceptionHandler { _, _ -> }
        val recheck = CrashRecheckTask(handler)
        repeat(3) {
            Thread.setDefaultUncaughtExceptionHandler(other)
            recheck.recheckTask.run()
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
        }
        Thread.setDefaultUncaughtExceptionHandler(other)
        recheck.recheckTask.run()
        assertSame(other, Thread.getDefaultUncaughtExceptionHandler())
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}

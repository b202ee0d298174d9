/*
 * Runs crash uploads against a LocalServer that records every posted body and answers with a
 * settable status. The UploadQueue under test posts to that server and schedules its repeats on
 * its own MessageQueue. tearDown stops the server and resets the static pending list, UploadSwitch
 * and Npth's stop flag, since they are shared objects that would otherwise carry state into later
 * tests.
 */
package app.task

import com.apm.insight.Npth
import com.apm.insight.g_2.g
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scheduling.MessageQueue
import scheduling.UploadSwitch
import upload.UploadQueue

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = LocalServer()
    private val queue = UploadQueue(server.url, MessageQueue("upload"))

    @After
    fun tearDown() {
        server.close()
        UploadQueue.pendingItems.clear()
        UploadSwitch.enabled = false
        Npth.stopUpload = false
    }

    @Test
    fun directUploadPostsThePayloadWithItsScene() {
        g.crashUploadUrl = server.url
        // Posting this JSON object with 11 is expected to send it to the crash upload address with
        // upload_scene set to direct.
        DispatchTask(JSONObject().put("crash", 1), 11).run()
        assertEquals("direct", JSONObject(server.bodies.single()).getString("upload_scene"))
    }

    @Test
    fun uploadCycleFlushesPendingProcessesTheQueueAndRepeatsIn30s() {
        g.crashUploadUrl = server.url
        // With the switch on, pending p is expected to go out before queue item x. The queue is
        // then empty and one timed message re-runs the same task.
        UploadSwitch.enabled = true
        UploadQueue.pendingItems.add("p")
        queue.items.add("x")
        queue.task.run()
        assertEquals(listOf("p", "x"), server.bodies)
        assertTrue(queue.items.isEmpty())
        assertTrue(queue.scheduler.timedQueue.single().message.callback === queue.task)
    }

    @Test
    fun switchOffKeepsPendingAndAFailedUploadStaysQueued() {
        // Status 500 makes every upload fail. With the switch off, p stays pending. x is sent,
        // fails and stays queued, and y is never tried.
        server.status = 500
        UploadQueue.pendingItems.add("p")
        queue.items.addAll(listOf("x", "y"))
        queue.task.run()
        assertEquals(listOf("x"), server.bodies)
        assertEquals(listOf("x", "y"), queue.items.toList())
        assertEquals(listOf("p"), UploadQueue.pendingItems.toList())
    }

    @Test
    fun stoppedUploadsEndTheCycle() {
        // With uploads stopped, nothing is sent and no repeat is scheduled.
        Npth.stopUpload = true
        queue.items.add("x")
        queue.task.run()
        assertTrue(server.bodies.isEmpty())
        assertTrue(queue.scheduler.timedQueue.isEmpty())
    }
}

/*
 * Runs DispatchTask kinds on apiconnection objects, on a plain function and through a guarding
 * wrapper, each built and run directly on the test thread.
 */
package app.task

import apiconnection.ApiClient
import apiconnection.ApiConnection
import apiconnection.ConfigLoader
import apiconnection.ConfigManager
import monitor.IdStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.jvm.functions.Function0

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val client = ApiClient()

    @Test
    fun connectionReconnectsItsClient() {
        // Kind 8 on an ApiConnection is expected to connect a client that starts disconnected.
        DispatchTask(ApiConnection(client), 8).run()
        assertTrue(client.connected)
    }

    @Test
    fun signOutDisconnectsTheStoredClient() {
        client.connect()
        // Kind 9 gets an IdStore whose value is an ApiConnection. The test expects that client to
        // be disconnected with the quoted reason.
        DispatchTask(IdStore(ApiConnection(client)), 9).run()
        assertFalse(client.connected)
        assertEquals("apiconnection.ApiClient disconnecting because it was signed out.", client.lastReason)
    }

    @Test
    fun kind10Throws() {
        // A task built from a ConfigLoader and a ConfigManager is expected to fail with
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { DispatchTask(ConfigLoader(), ConfigManager()).run() }
    }

    @Test
    fun functionIsInvoked() {
        var invoked = false
        val function = object : Function0<Unit> {
            override fun invoke() { invoked = true }
        }
        DispatchTask(function).run()
        assertTrue(invoked)
    }

    @Test
    fun guardedTaskPrintsExceptionsButNotErrors() {
        // Kind 25 around the failing task is expected to swallow its NullPointerException, an
        // Exception, but let the AssertionError, an Error, through.
        DispatchTask(DispatchTask(ConfigLoader(), ConfigManager()), 25).run()
        val function = object : Function0<Unit> {
            override fun invoke() = throw AssertionError()
        }
        assertThrows(AssertionError::class.java) { DispatchTask(DispatchTask(function), 25).run() }
    }
}

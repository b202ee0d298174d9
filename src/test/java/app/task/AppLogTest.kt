/*
 * Robolectric tests of DispatchTask kinds 23, 24, 27 and 28 against real preferences, a temporary
 * folder and a local server that records request bodies. launch seeds a user id and runs kind 23
 * on a fresh SessionManager. Anything posted stays on the paused main looper, so tests can check
 * state before and after idling it.
 */
package app.task

import android.content.Context
import android.os.Handler
import android.os.Looper
import applog.AppLogConfig
import cleanup.IdFileCleaner
import com.bytedance.applog.oneid.IDBindCallback
import engine.ConfigState
import engine.Engine
import engine.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sessions.SessionManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun launch(header: JSONObject): SessionManager {
        // Seeds user_unique_id u1 in applog_stats; the saved launch event is expected to carry it.
        context.getSharedPreferences("applog_stats", 0).edit().putString("user_unique_id", "u1").apply()
        val manager = SessionManager(AppLogConfig(context, "1.0", 7, header), Handler(Looper.getMainLooper()), Engine())
        DispatchTask(manager, 23).run()
        return manager
    }

    @Test
    fun launchEventIsSavedAndFiledUnderTheDeviceId() {
        val manager = launch(JSONObject().put("bd_did", "d1"))
        // Read before the main looper idles, so the event is still under pending.
        val event = manager.getEventStore().get("pending").getJSONObject(0)
        assertEquals(10001L, event.getLong("event_id"))
        assertEquals(manager.launch.sessionId, event.getString("session_id"))
        assertEquals("u1", event.getString("user_unique_id"))
        assertEquals(7, event.getInt("version_code"))
        // Idling runs the posted refresh, which is expected to file the pending event under
        // device_d1 and clear pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, manager.getEventStore().get("pending").length())
        assertEquals(manager.launch.sessionId, manager.getEventStore().get("device_d1").getJSONObject(0).getString("session_id"))
    }

    @Test
    fun withoutDeviceIdTheEventIsSavedButNoRefreshIsPosted() {
        val manager = launch(JSONObject())
        assertEquals(1, manager.getEventStore().get("pending").length())
        // Without bd_did nothing is posted, so the main looper is idle and the event stays
        // pending.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun idFilesAreDeletedFromEachListedFolder() {
        val dir = tmp.newFolder()
        listOf("device_id.dat", "udid.dat", "keep.txt").forEach { File(dir, it).writeText("x") }
        // The empty and null paths are expected to be skipped without an error.
        DispatchTask(IdFileCleaner(listOf(dir.path, "", null)), 24).run()
        assertEquals(listOf("keep.txt"), dir.list()!!.toList())
    }

    @Test
    fun configIsSentUnlessSkippedMissingSuppressedOrInBackground() {
        LocalServer().use { server ->
            val prefs = context.getSharedPreferences("config", 0)
            prefs.edit().putInt("a", 1).apply()
            val engine = Engine()
            // Each call installs a config state and runs kind 27 against the local server's url.
            fun send(state: ConfigState?, skipped: Set<String> = emptySet()) {
                engine.configState = state
                DispatchTask(SettingsManager(engine, skipped, server.url), 27).run()
            }
            send(ConfigState(prefs, false))
            assertEquals(1, JSONObject(server.bodies.single()).getInt("a"))
            // Each of the next four sends is expected to post nothing: a skipped getConfig, no
            // state, a suppressed state, and prefs with enter_background_not_send set.
            send(ConfigState(prefs, false), setOf("getConfig"))
            send(null)
            send(ConfigState(prefs, true))
            prefs.edit().putBoolean("enter_background_not_send", true).apply()
            send(ConfigState(prefs, false))
            assertEquals(1, server.bodies.size)
        }
    }

    @Test
    fun bindFailureReachesTheCallback() {
        var failure = ""
        DispatchTask(object : IDBindCallback {
            override fun onFail(code: Int, message: String) { failure = "$code $message" }
        }, 28).run()
        // With no url configured, kind 28 is expected to pass code -2 and this message to onFail.
        assertEquals("-2 BindID http request error, url=null", failure)
    }
}

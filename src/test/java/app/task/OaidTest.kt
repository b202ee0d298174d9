/*
 * Checks how OaidHelper and OaidClient fetch an OAID and store it as OaidModel JSON under the key
 * oaid in the preferences named oaid. Both also announce the id to observers. Observer lists are
 * static, so every run clears them in a finally block and a throwing run cannot leave this test's
 * observer registered. OaidClient also reports to a shared latch, whose count and info are
 * asserted after each run.
 */
package app.task

import android.content.Context
import com.bytedance.applog.IOaidObserver
import common.IdProvider
import common.IdResult
import engine.OaidClient
import engine.OaidLatch
import engine.OaidStore
import monitor.IdStore
import oaid.OaidHelper
import oaid.OaidModel
import oaid.OaidResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import provider.ProviderResult

@RunWith(RobolectricTestRunner::class)
class OaidTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("oaid", 0)

    private val seen = ArrayList<String?>()
    private val observer = object : IOaidObserver {
        override fun onOaidLoaded(oaid: IOaidObserver.Oaid) { seen.add(oaid.id) }
    }

    private fun stored() = OaidModel.fromJson(prefs.getString("oaid", null))!!

    /**
     * Stores a model with request id r1; the later assertions show its version is 3.
     */
    private fun cache(id: String) = prefs.edit().putString("oaid", OaidModel(id, "r1", false, 0, 0, 3, null, 0).toJson().toString()).apply()

    @Test
    fun refreshSavesAModelThatCountsVersionsAndKeepsTheRequestId() {
        val helper = OaidHelper(context, IdStore(prefs)) { OaidResult("new", true, JSONObject().put("k", "v")) }
        OaidHelper.getObservers().add(observer)
        try {
            DispatchTask(helper, 26).run()
        } finally {
            OaidHelper.getObservers().clear()
        }
        assertEquals(listOf("new"), seen)
        val first = stored()
        // A first save starts counting at version 1 and gets a non-empty request id.
        assertEquals(1, first.version)
        assertNotEquals("", first.requestId)
        DispatchTask(helper, 26).run()
        val second = stored()
        // The second refresh bumps the version to 2 and keeps the first request id, the limited
        // flag, source 0 and the extra.
        assertEquals(listOf("new", first.requestId, 2, true, 0, "v"),
            listOf(second.id, second.requestId, second.version, second.limited, second.source, second.extra!!.getString("k")))
        assertEquals("new", OaidHelper.oaidId)
        assertEquals("new", helper.oaidInfo!!["id"])
    }

    @Test
    fun fetchWithoutIdKeepsTheCachedIdPublished() {
        cache("old")
        // A result with no id is expected to keep the cached old id published and leave the stored
        // version at 3.
        val helper = OaidHelper(context, IdStore(prefs)) { IdResult(null, null) }
        DispatchTask(helper, 26).run()
        assertEquals("old", OaidHelper.oaidId)
        assertEquals(3, stored().version)
    }

    @Test
    fun throwingProviderReleasesTheLock() {
        val helper = OaidHelper(context, IdStore(prefs)) { throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { DispatchTask(helper, 26).run() }
        // The lock must be released even when the provider throws.
        assertFalse(helper.lock.isLocked)
    }

    private val latch = OaidLatch()

    private fun initOaid(fetcher: IdProvider) {
        OaidClient.getObservers().add(observer)
        OaidClient.latch = latch
        try {
            DispatchTask(OaidClient(context, OaidStore(prefs), fetcher), 29).run()
        } finally {
            OaidClient.getObservers().clear()
        }
    }

    @Test
    fun initOaidSavesALoggedModelAndTellsObserversAndTheLatch() {
        cache("old")
        // Starting from the cached model at version 3, the client saves version 4. It keeps
        // request id r1, sets source 1, counts the latch down to 0 and logs the fetched model.
        initOaid { ProviderResult("id1", false, null) }
        assertEquals(listOf("id1", "r1", 4, 1), stored().let { listOf(it.id, it.requestId, it.version, it.source) })
        assertEquals(listOf("id1"), seen)
        assertEquals(0, latch.count)
        assertEquals("id1", latch.info!!["id"])
        assertTrue(ShadowLog.getLogsForTag("LogManager").any { it.msg.startsWith("Oaid#initOaid fetch=oaid.OaidModel") })
    }

    @Test
    fun throwingFetchStillReachesObserversAndTheLatch() {
        cache("old")
        // The exception still reaches the caller, yet observers and the latch are expected to
        // receive the cached old id.
        assertThrows(IllegalStateException::class.java) { initOaid { throw IllegalStateException() } }
        assertEquals(listOf("old"), seen)
        assertEquals("old", latch.info!!["id"])
    }
}

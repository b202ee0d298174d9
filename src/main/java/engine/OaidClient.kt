/*
 * OaidStore reads the OAID saved as JSON under the preference key oaid. OaidLatch lets threads
 * wait until the OAID info arrives. OaidClient's companion keeps OAID state and observers that
 * every instance shares.
 */
package engine

import android.content.Context
import android.content.SharedPreferences
import com.bytedance.applog.IOaidObserver
import common.IdProvider
import oaid.OaidModel
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class OaidStore(val prefs: SharedPreferences) {
    /**
     * Gives null when nothing is saved under the key; otherwise it parses the text with
     * OaidModel.fromJson.
     */
    fun load() = OaidModel.fromJson(prefs.getString("oaid", null))
}

// Waiters are let go once the OAID info is known.
class OaidLatch : CountDownLatch(1) {
    @Volatile
    var info: Map<String, Any?>? = null

    fun release(info: Map<String, Any?>?) {
        // info is written before countDown, so a thread released from await reads the new value.
        this.info = info
        countDown()
    }
}

// Target of the else branch of DispatchTask, which loads the OAID kept in store.
class OaidClient(val context: Context, val store: OaidStore, val fetcher: IdProvider?) {
    val lock = ReentrantLock()
    var extra: JSONObject? = null

    companion object {
        @Volatile
        var oaidId: String? = null
        @Volatile
        var oaidInfo: Map<String, Any?>? = null
        @Volatile
        var latch: OaidLatch? = null
        /**
         * Copy-on-write, so adding through getObservers never disturbs an iteration already
         * running over this list.
         */
        private val observers = CopyOnWriteArrayList<IOaidObserver>()

        fun getObservers(): MutableList<IOaidObserver> = observers

        fun notifyObservers(oaid: IOaidObserver.Oaid, observers: List<IOaidObserver>) {
            for (observer in observers) observer.onOaidLoaded(oaid)
        }
    }
}

/*
 * OaidHelper holds what an OAID refresh needs: a context, the id store, an optional provider, a
 * lock and extra data. oaidId and observers sit in the companion, shared by every instance.
 */
package oaid

import android.content.Context
import com.bytedance.applog.IOaidObserver
import common.IdProvider
import monitor.IdStore
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

// Target of kind 26, which refreshes the OAID kept in store.
class OaidHelper(val context: Context, val store: IdStore, val provider: IdProvider?) {
    val lock = ReentrantLock()
    var extra: JSONObject? = null
    var oaidInfo: Map<String, Any?>? = null

    companion object {
        @Volatile
        var oaidId: String? = null
        private val observers = CopyOnWriteArrayList<IOaidObserver>()

        fun getObservers(): MutableList<IOaidObserver> = observers
    }
}

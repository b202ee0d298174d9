/*
 * SessionManager ties an AppLogConfig to an EventStore. The store keeps each event list as JSON
 * array text in the applog_events preferences. refresh moves the pending events to the device's
 * own key.
 */
package sessions

import android.content.Context
import android.os.Handler
import applog.AppLogConfig
import engine.Engine
import events.EventPayload
import org.json.JSONArray

class LaunchParams {
    var sessionId: String? = null
    var abEnabled = false

    companion object {
        var launchMode = 0
    }
}

// Events wait under "pending" until a device id is known, then are filed under it.
class EventStore(context: Context) {
    val prefs = context.getSharedPreferences("applog_events", Context.MODE_PRIVATE)

    fun save(events: List<EventPayload>) = add("pending", JSONArray(events.map { it.toJson() }))

    /**
     * A missing key reads as an empty array.
     */
    fun get(key: String) = JSONArray(prefs.getString(key, "[]"))

    fun fileUnder(deviceId: String) {
        // Appends to any events already filed under that device rather than replacing them.
        add("device_$deviceId", get("pending"))
        prefs.edit().remove("pending").apply()
    }

    private fun add(key: String, events: JSONArray) {
        val all = get(key)
        for (i in 0 until events.length()) all.put(events.get(i))
        prefs.edit().putString(key, all.toString()).apply()
    }
}

class SessionManager(val config: AppLogConfig, val handler: Handler?, val engine: Engine) {
    val launch = LaunchParams()
    private val eventStore = EventStore(config.getContext())
    /**
     * Gives an empty string when the header has no bd_did.
     */
    val deviceId: String get() = config.header.optString("bd_did", "")

    fun getEventStore() = eventStore

    fun refresh(deviceId: String) = eventStore.fileUnder(deviceId)
}

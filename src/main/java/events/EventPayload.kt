/*
 * Gathers one event's fields and turns them into a single JSON object with snake_case keys.
 */
package events

import org.json.JSONObject

class EventPayload {
    var sessionId: String? = null
    var eventId = 0L
    private var timestamp = 0L
    var appVersion: String? = null
    var versionCode = 0
    var launchMode = 0
    var userUniqueId: String? = null
    var ssid: String? = null
    var abSdkVersion: String? = null
    var flag = 0

    fun setTimestamp(time: Long) {
        timestamp = time
    }

    /**
     * A null string field, such as a null sessionId, leaves its key out, because JSONObject.put
     * with null removes the name.
     */
    fun toJson(): JSONObject = JSONObject().put("session_id", sessionId).put("event_id", eventId)
        .put("timestamp", timestamp).put("app_version", appVersion).put("version_code", versionCode)
        .put("launch_mode", launchMode).put("user_unique_id", userUniqueId).put("ssid", ssid)
        .put("ab_sdk_version", abSdkVersion).put("flag", flag)
}

/*
 * OaidModel is a stored OAID record that round-trips through JSON; OaidResult is a provider's
 * answer with extra JSON attached.
 */
package oaid

import common.IdResult
import org.json.JSONObject

class OaidResult(id: String?, limited: Boolean?, val extra: JSONObject?) : IdResult(id, limited)

class OaidModel(
    val id: String?,
    val requestId: String?,
    val limited: Boolean?,
    val elapsed: Long,
    val time: Long,
    val version: Int,
    val extra: JSONObject?,
    val source: Int
) {
    /**
     * A null id, requestId, limited or extra is left out, because put with null removes the key.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("requestId", requestId).put("limited", limited)
        .put("elapsed", elapsed).put("time", time).put("version", version).put("extra", extra).put("source", source)

    fun toInfo(): Map<String, Any?> = mapOf("id" to id, "requestId" to requestId, "limited" to limited)

    companion object {
        // Reads back toJson()'s text; null when there is none.
        fun fromJson(text: String?): OaidModel? {
            if (text == null) return null
            val json = JSONObject(text)
            // optString turns a missing id or requestId into an empty string, not null. limited
            // stays null when it is absent, and the missing numbers read as 0.
            return OaidModel(json.optString("id"), json.optString("requestId"),
                if (json.has("limited")) json.getBoolean("limited") else null, json.optLong("elapsed"),
                json.optLong("time"), json.optInt("version"), json.optJSONObject("extra"), json.optInt("source"))
        }
    }
}

/*
 * Engine holds an optional ConfigState. SettingsManager checks names against its skip set and
 * POSTs that state's preferences to configUrl.
 */
package engine

import android.content.SharedPreferences
import org.json.JSONObject
import upload.CrashUploader

class ConfigState(val prefs: SharedPreferences, val suppressed: Boolean)

class Engine {
    var configState: ConfigState? = null
}

class SettingsManager(val runtime: Engine, private val skipped: Set<String>, private val configUrl: String?) {
    /**
     * An exact, case-sensitive match against the set given at construction.
     */
    fun shouldSkip(name: String) = name in skipped

    // POSTs the config state's preferences as JSON.
    fun sendConfig() = CrashUploader.upload(configUrl, JSONObject(runtime.configState!!.prefs.all).toString(), false)
}

/*
 * Settings reads and writes the measurement preferences. MeasurementConfig holds runtime options,
 * and FeatureFlags keeps the default values that callers read through MeasurementConfig.
 */
package measurement

import android.content.Context

// The SharedPreferences "measurement".
class Settings(core: AppMeasurementCore) : Component(core) {
    val prefs = core.context.getSharedPreferences("measurement", Context.MODE_PRIVATE)
    val inBackground = Preference("in_background")

    inner class Preference(private val key: String) {
        // apply() changes the value in memory at once but writes it to disk asynchronously.
        fun set(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Both getters return 0 when the key was never written.
     */
    fun getEligibilityStatus() = prefs.getLong("eligibility_status", 0L)

    fun getServiceVersion() = prefs.getLong("service_version", 0L)

    fun isTargetPackage(packageName: String, previewKey: String?) = packageName == previewKey
}

class MeasurementConfig {
    var uploadListener: UploadListener? = null
    var previewKey: String? = null
    var sessionTrackingDisabled = false

    fun isSessionTrackingDisabled() = sessionTrackingDisabled

    /**
     * packageName is ignored, and get(null) always yields the flag's current value.
     */
    fun isEnabled(packageName: String?, flag: FeatureFlags.Flag<Boolean>) = flag.get(null)

    fun getLong(packageName: String?, flag: FeatureFlags.Flag<Long>) = flag.get(null)
}

object FeatureFlags {
    class Flag<T>(var value: T) {
        fun get(value: T?): T = value ?: this.value
    }

    val TRIGGER_URI_MAX_AGE = Flag(86400000L)
    val BATCH_UPLOAD_DELAY = Flag(5000L)
    val SGTM_BATCH_UPLOAD = Flag(false)
    val SGTM_UPLOAD_LATENCY = Flag(30000L)
}

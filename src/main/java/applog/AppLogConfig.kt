/*
 * Holds an app's context, version name, version code and header JSON; the companion's abConfig is
 * one mutable value shared by every instance.
 */
package applog

import android.content.Context
import org.json.JSONObject

class AppLogConfig(private val context: Context, private val appVersion: String?, private val versionCode: Int,
    val header: JSONObject) {
    fun getContext() = context

    fun getAppVersion() = appVersion

    fun getVersionCode() = versionCode

    companion object {
        var abConfig: JSONObject? = null
    }
}

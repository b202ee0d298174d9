// Stand-in for the outside AppLog SDK: its ids are read from the SharedPreferences "applog_stats".
package com.apm.applog

import android.content.Context
import android.content.SharedPreferences

class AppLog private constructor(private val prefs: SharedPreferences) {
    fun getUserUniqueID(): String? = prefs.getString("user_unique_id", null)

    fun getSsid(): String? = prefs.getString("ssid", null)

    fun getAbSdkVersion(): String? = prefs.getString("ab_sdk_version", null)

    companion object {
        fun getInstance(context: Context?) = context?.let { AppLog(it.getSharedPreferences("applog_stats", Context.MODE_PRIVATE)) }
    }
}

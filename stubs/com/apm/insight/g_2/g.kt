// Stand-in for the outside crash SDK's settings: the crash upload address, with no default host.
package com.apm.insight.g_2

object g {
    var crashUploadUrl: String? = null

    fun getJavaCrashUploadUrl() = crashUploadUrl
}

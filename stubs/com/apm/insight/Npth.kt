// Stand-in for the outside crash SDK's switch that stops uploads; off at start.
package com.apm.insight

object Npth {
    var stopUpload = false

    fun isStopUpload() = stopUpload
}

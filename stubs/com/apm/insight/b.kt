// Stand-in for a flag of the outside crash SDK.
package com.apm.insight

object b {
    @JvmField
    var a_5 = false
}

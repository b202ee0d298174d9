// Stand-in for the outside AppLog SDK's OAID observer interface; callers implement it.
package com.bytedance.applog

interface IOaidObserver {
    class Oaid(@JvmField val id: String?)

    fun onOaidLoaded(oaid: Oaid)
}

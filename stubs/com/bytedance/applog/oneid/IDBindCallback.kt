// Stand-in for the outside AppLog SDK's id binding callback; callers implement it.
package com.bytedance.applog.oneid

interface IDBindCallback {
    fun onFail(code: Int, message: String)
}

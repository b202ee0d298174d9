// Stand-in for an outside SDK's check that an observer is given.
package com.bytedance.sdk.dp.core.act

import java.util.Objects

object c {
    fun s(observer: Any?) {
        Objects.requireNonNull(observer)
    }
}

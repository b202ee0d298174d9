// Stand-in for the heartbeat state of an outside measurement SDK: its stop flag, the process
// monitor and the kind 4 task that re-posts itself.
package com.google.android.gms.internal.measurement

import app.task.DispatchTask

class N1_2(val c: Any?) {
    @JvmField
    var b_3 = false
    var d: Any? = DispatchTask(this, 4)

    companion object {
        var f = 0L
    }
}

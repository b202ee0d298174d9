// Stand-in for an outside SDK's string helper: a StringBuilder that starts with the text.
package com.google.android.gms.internal.measurement

object l2 {
    fun c(text: String?) = StringBuilder().append(text)
}

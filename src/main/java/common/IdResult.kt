/*
 * Pairs an id with its limited flag, adds a fetcher interface and a null check.
 */
package common

import android.content.Context

open class IdResult(val id: String?, val limited: Boolean?)

fun interface IdProvider {
    fun fetch(context: Context): IdResult?
}

object ArgChecks {
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}

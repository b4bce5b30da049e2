/*
 * Supplies the current time in milliseconds, and can be given as a lambda.
 */
package com.melsazo.app.shared.epg

fun interface EpgClock {
    fun nowMillis(): Long
}

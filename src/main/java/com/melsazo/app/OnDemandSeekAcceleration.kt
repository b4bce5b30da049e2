/*
 * Holds the seek direction, a count of consecutive inputs and when the last input arrived.
 */
package com.melsazo.app

internal data class OnDemandSeekAcceleration(
    val direction: OnDemandSeekDirection? = null,
    val consecutiveInputs: Int = 0,
    val lastInputAtMs: Long = Long.MIN_VALUE,
)

/*
 * Pairs an acceleration state with a seek offset in milliseconds.
 */
package com.melsazo.app

internal data class OnDemandSeekStep(
    val acceleration: OnDemandSeekAcceleration,
    val deltaMs: Long,
)

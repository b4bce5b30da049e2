/*
 * Pairs an attempt number, held as a Long, with a PlaybackKind.
 */
package com.melsazo.app.playback

class CapabilityAttempt(
    val number: Long,
    val kind: PlaybackKind,
)

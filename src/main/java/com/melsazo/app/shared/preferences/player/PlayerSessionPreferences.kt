package com.melsazo.app.shared.preferences.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Session-only (RAM) player preferences. NOT persisted.
 *
 * Holds the VOD playback speed; it starts at [NORMAL_SPEED] and is never written to disk.
 */
class PlayerSessionPreferences {

    private val _vodSpeed = MutableStateFlow(NORMAL_SPEED)

    /** The remembered VOD speed. */
    val vodSpeed: StateFlow<Float>
        get() = _vodSpeed

    /** Sets the VOD speed. Returns false (no change) if the value is not one of [allowedSpeeds]. */
    fun setVodSpeed(value: Float): Boolean {
        // Only exact members of allowedSpeeds are accepted. A value like 1.1f returns false and
        // leaves the current speed unchanged.
        if (value !in allowedSpeeds) return false
        _vodSpeed.value = value
        return true
    }

    /**
     * This restores 1.0. There is nothing on disk to clear because this state lives only in
     * memory.
     */
    fun reset() {
        _vodSpeed.value = NORMAL_SPEED
    }

    companion object {
        const val NORMAL_SPEED = 1f

        /** Allowed VOD speeds. Normal is 1.0. */
        val allowedSpeeds: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}

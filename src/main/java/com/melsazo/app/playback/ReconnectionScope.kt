package com.melsazo.app.playback

/**
 * Not a data class, so two scopes are equal only if they are the same instance.
 */
class ReconnectionScope(
    val connectionId: String,
    val playbackAttempt: Long,
)

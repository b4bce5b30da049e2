/*
 * Lists why playback progress stopped: paused, ended or interrupted.
 */
package com.melsazo.app.playback

enum class PlayerProgressReason {
    Paused,
    Ended,
    Interrupted
}

/*
 * Distinguishes the two kinds a PlaybackTrack can have.
 */
package com.melsazo.app.shared.presentation.playback

enum class PlaybackTrackType { Audio, Subtitle }

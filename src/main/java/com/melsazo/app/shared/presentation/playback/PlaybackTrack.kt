/*
 * Holds one track's id, type, label, language and flags.
 */
package com.melsazo.app.shared.presentation.playback

data class PlaybackTrack(
    val id: String,
    val type: PlaybackTrackType,
    val label: String,
    val language: String?,
    val selected: Boolean,
    val supported: Boolean,
) {
    val selectable: Boolean get() = supported
    /**
     * The printed form leaves out id, label and language.
     */
    override fun toString() = "PlaybackTrack(type=$type, selected=$selected, supported=$supported)"
}

/*
 * Pairs a group index with a track index to locate one audio track.
 */
package com.melsazo.app.playback

internal data class AudioTrackPosition(val groupIndex: Int, val trackIndex: Int)

/*
 * Captures identifying fields of a Media3 track Format so tracks can be compared by role rather
 * than by exact encoding.
 */
package com.melsazo.app.playback

import androidx.media3.common.Format

data class RecoveryTrackChoice(
    val language: String?,
    val label: String?,
    val mime: String?,
    val roleFlags: Int,
    val selectionFlags: Int,
    val channels: Int
) {
    /**
     * Ignores mime and channels, so the same language and role in another codec or channel layout
     * still matches.
     */
    fun sameRole(other: RecoveryTrackChoice): Boolean =
        language == other.language &&
            label == other.label &&
            roleFlags == other.roleFlags &&
            selectionFlags == other.selectionFlags

    companion object {
        /**
         * Copies the Format fields unchanged, so unset values carry over as Media3 left them.
         */
        fun from(format: Format): RecoveryTrackChoice = RecoveryTrackChoice(
            language = format.language,
            label = format.label,
            mime = format.sampleMimeType,
            roleFlags = format.roleFlags,
            selectionFlags = format.selectionFlags,
            channels = format.channelCount
        )
    }
}

package com.melsazo.app.shared.preferences.vod

/**
 * durationMs is null when the length is unknown. title and posterUrl are optional display
 * metadata.
 */
data class VodPlaybackProgress(
    val key: VodPlaybackProgressKey,
    val positionMs: Long,
    val durationMs: Long?,
    val updatedAtMillis: Long,
    val completed: Boolean,
    val title: String? = null,
    val posterUrl: String? = null,
) {
    // Key and display metadata are kept out of logs; only their presence is reported.
    override fun toString(): String =
        "VodPlaybackProgress(key=[redacted], positionMs=$positionMs, durationKnown=${durationMs != null}, " +
            "updatedAtMillis=$updatedAtMillis, completed=$completed, metadataPresent=${title != null})"
}

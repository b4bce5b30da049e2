/*
 * Bundles a capability attempt, a quality catalog, an optional manual variant and a revision
 * number.
 */
package com.melsazo.app.playback

data class VideoQualityState(
    val attempt: CapabilityAttempt,
    val catalog: VideoQualityCatalog,
    val manual: VideoQualityVariant?,
    val revision: Long,
)

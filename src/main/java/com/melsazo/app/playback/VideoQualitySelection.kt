/*
 * Publishes quality state for the current capability attempt and turns track snapshots and user
 * choices into track selection parameters. refresh runs on each snapshot: it rebuilds the catalog,
 * revalidates the active video override and may restore a remembered format. select applies a user
 * choice only against the exact state already published. Both return parameters for the caller to
 * apply.
 */
package com.melsazo.app.playback

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns catalog observation, requested-variant state, and recovery intent. */
class VideoQualitySelection {
    private val mutableState = MutableStateFlow<VideoQualityState?>(null)
    val state: StateFlow<VideoQualityState?> = mutableState.asStateFlow()
    /**
     * Increases only when a catalog object other than the previously published one is published.
     */
    private var revision = 0L
    /**
     * Format of the last effective manual variant, kept by retire(true) so that an equal format
     * can be reselected later.
     */
    private var recoveryFormat: VideoQualityFormat? = null

    /**
     * Always clears the published state; passing false also forgets the remembered format.
     */
    fun retire(preservePreference: Boolean) {
        if (!preservePreference) recoveryFormat = null
        mutableState.value = null
    }

    /**
     * Rebuilds the catalog for this attempt and revalidates the committed
     * manual selection against the current parameters. When the requested
     * video override no longer matches a variant, it is cleared so the UI
     * stops reporting a quality the parameters no longer enforce.
     */
    fun refresh(
        attempt: CapabilityAttempt,
        tracks: Tracks,
        parameters: TrackSelectionParameters,
        canSetParameters: Boolean
    ): TrackSelectionParameters {
        val fresh = VideoQualityCatalog.from(tracks)
        val previous = state.value?.takeIf { it.attempt === attempt }
        // An equal catalog keeps its old object, so the identity checks in select still pass for
        // the copy the UI holds.
        val preserveManual = previous?.catalog?.let { it == fresh } == true
        val catalog = if (preserveManual) previous?.catalog ?: fresh else fresh
        // Counts as a request only when exactly one video override exists; none or several give
        // null.
        val requestedOverride = parameters.overrides.values
            .singleOrNull { it.type == C.TRACK_TYPE_VIDEO }
        val committedVariant = catalog.variants
            .singleOrNull { it.override == requestedOverride }
        // Recovery runs only when no committed override matches and there is a real choice. It
        // picks the unique variant whose format equals the remembered one.
        val recoveredVariant = if (canSetParameters && catalog.selectable && committedVariant == null) {
            catalog.variants.singleOrNull { it.format == recoveryFormat }
        } else null
        val effectiveVariant = committedVariant ?: recoveredVariant
        // Rewrites the remembered format only when the snapshot had video tracks, so an empty
        // snapshot keeps the old one.
        if (canSetParameters && (catalog.variants.isNotEmpty() || catalog.incompatibleCount > 0)) {
            recoveryFormat = effectiveVariant?.format?.takeIf(VideoQualityFormat::hasQualityMetadata)
        }
        mutableState.value = VideoQualityState(
            attempt = attempt,
            catalog = catalog,
            manual = effectiveVariant,
            revision = if (previous != null && previous.catalog === catalog) previous.revision else ++revision
        )
        // Returns changed parameters only on a mismatch, such as clearing a stale override or
        // installing a recovered one.
        return if (canSetParameters && requestedOverride != effectiveVariant?.override) {
            parameters.withVideoOverride(effectiveVariant?.override)
        } else parameters
    }

    /**
     * Applies one validated request. Opaque identity and catalog-object identity
     * must both match the state published for this exact live handle.
     */
    fun select(
        attempt: CapabilityAttempt,
        catalog: VideoQualityCatalog,
        tracks: Tracks,
        variantIndex: Int?,
        parameters: TrackSelectionParameters,
        authorized: Boolean
    ): TrackSelectionParameters? {
        val current = state.value ?: return null
        // Rejects stale requests: the attempt and catalog must be the very objects that were
        // published.
        if (!authorized || current.attempt !== attempt || current.catalog !== catalog) return null
        // A changed track snapshot also invalidates the request.
        if (!catalog.selectable || VideoQualityCatalog.from(tracks) != catalog) return null
        // A null index means automatic selection; an out-of-range index rejects the whole request.
        val variant = variantIndex?.let { index ->
            catalog.variants.getOrNull(index) ?: return null
        }
        recoveryFormat = variant?.format?.takeIf(VideoQualityFormat::hasQualityMetadata)
        mutableState.value = current.copy(manual = variant)
        return parameters.withVideoOverride(variant?.override)
    }

    /**
     * Replaces every existing video override with at most one, or with none when override is null.
     */
    private fun TrackSelectionParameters.withVideoOverride(
        override: TrackSelectionOverride?
    ): TrackSelectionParameters =
        buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .apply { override?.let { setOverrideForType(it) } }
            .build()
}

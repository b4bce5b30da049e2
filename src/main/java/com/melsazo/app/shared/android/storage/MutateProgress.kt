/*
 * Rewrites the stored movie playback progress payload by decoding it, applying the caller's
 * function, and encoding the result back.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey

internal fun MutablePreferences.mutateProgress(
    change: (Map<VodPlaybackProgressKey, VodPlaybackProgress>) -> Map<VodPlaybackProgressKey, VodPlaybackProgress>,
) {
    // The returned map replaces the stored payload wholesale, so entries change omits are removed.
    val updated = change(ProgressCodec.decode(get(AndroidVodPlaybackProgressRepository.payloadKey)))

    set(AndroidVodPlaybackProgressRepository.payloadKey, ProgressCodec.encode(updated))
}

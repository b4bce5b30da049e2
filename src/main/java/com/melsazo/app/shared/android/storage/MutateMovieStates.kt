/*
 * Rewrites the stored movie-state payload by decoding it, applying the caller's function to the
 * whole map, and encoding the result back.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey

internal fun MutablePreferences.mutateMovieStates(
    change: (Map<VodMovieUserStateKey, VodMovieUserState>) -> Map<VodMovieUserStateKey, VodMovieUserState>,
) {
    // Whatever map change returns becomes the full stored payload, so dropped keys are deleted.
    val updated = change(MovieStateCodec.decode(get(AndroidVodPlaybackProgressRepository.movieStatePayloadKey)))

    set(AndroidVodPlaybackProgressRepository.movieStatePayloadKey, MovieStateCodec.encode(updated))
}

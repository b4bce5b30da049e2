/*
 * Sets a movie's explicit watched flag and deletes its saved playback position, writing both
 * payloads into the same MutablePreferences. The movie-state payload is decoded, updated and
 * re-encoded first. The progress payload follows, keyed by connection and movie ids.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey

import kotlin.jvm.internal.Ref

internal fun MutablePreferences.markWatchedEdit(
    accepted: Ref.ObjectRef<VodMovieUserState>,
    key: VodMovieUserStateKey,
) {
    val states = MovieStateCodec.decode(get(AndroidVodPlaybackProgressRepository.movieStatePayloadKey))
    // A movie with no stored state starts from a default VodMovieUserState keyed by key. The
    // updated state is also left in accepted.element for code holding the same reference.
    accepted.element = (states[key] ?: VodMovieUserState(key = key)).copy(explicitlyWatched = true)
    set(
        AndroidVodPlaybackProgressRepository.movieStatePayloadKey,
        MovieStateCodec.encode(states.withMovieState(accepted.element)),
    )
    // Drop any saved playback position for the movie.
    val progress = ProgressCodec.decode(get(AndroidVodPlaybackProgressRepository.payloadKey))
    set(
        AndroidVodPlaybackProgressRepository.payloadKey,
        ProgressCodec.encode(progress - VodPlaybackProgressKey(key.connectionId, key.movieId)),
    )
}

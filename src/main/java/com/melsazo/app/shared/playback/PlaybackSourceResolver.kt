/*
 * Builds a playback source for a live channel. It loads the connection profile, asks the live
 * catalog presenter for the channel's playback reference, and forms a URL that fits the profile
 * type. Xtream profiles compose the URL from server, credentials and stream id. M3U profiles use
 * the referenced URL after HTTP normalization. Any missing piece yields SOURCE_UNAVAILABLE, and
 * other exceptions yield GENERIC.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.telemetry.PlaybackTelemetryContext
import com.melsazo.app.shared.telemetry.TelemetryContent
import com.melsazo.app.shared.telemetry.TelemetrySource

import io.ktor.http.encodeURLPathPart

import java.util.concurrent.CancellationException

class PlaybackSourceResolver(
    private val repository: ConnectionRepository,
    private val catalogPresenter: LiveCatalogPresenter,
) {
    suspend fun resolve(connectionId: ConnectionId, channelId: LiveChannelId): PlaybackResolutionResult {
        return try {
            val profile: ConnectionProfile = repository.findById(connectionId)
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
            val reference = catalogPresenter.playbackReference(connectionId, channelId)
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
            // If the reference kind does not match the profile kind, the cast gives null and the
            // channel counts as unavailable.
            val source = when (profile) {
                is XtreamConnectionProfile ->
                    (reference as? LivePlaybackReference.XtreamLiveReference)?.let { xtream(profile, it) }
                is M3uConnectionProfile ->
                    (reference as? LivePlaybackReference.M3uStreamReference)?.useUrl { url ->
                        ConnectionProfileValidator.normalizeHttpUrl(url)?.let { normalized ->
                            PlaybackSource.from(
                                normalized.value,
                                PlaybackTelemetryContext(TelemetryContent.Live, TelemetrySource.M3u),
                            )
                        }
                    }
            }
            source?.let(PlaybackResolutionResult::Success)
                ?: PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not turn coroutine cancellation
            // into a GENERIC failure.
            throw exception
        } catch (exception: Throwable) {
            PlaybackResolutionResult.Failure(PlaybackResolutionError.GENERIC)
        }
    }

    private fun xtream(profile: XtreamConnectionProfile, reference: LivePlaybackReference.XtreamLiveReference): PlaybackSource {
        // Trailing slashes are stripped so the join below leaves a single slash before live.
        val base = profile.serverUrl.value.trimEnd('/')
        // The extension is kept only if it is 1 to 8 ASCII letters or digits. For example, "m3u8"
        // is used, while "" or "mp4?x" falls back to "ts".
        val extension = reference.containerExtension?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: "ts"
        // The password is read only inside useSecret. Both credentials are path-encoded so
        // characters such as "/" cannot split them into extra segments.
        return profile.credentials.password.useSecret { password ->
            PlaybackSource.from(
                "$base/live/${profile.credentials.username.encodeURLPathPart()}/${password.encodeURLPathPart()}/${reference.streamId}.$extension",
                PlaybackTelemetryContext(TelemetryContent.Live, TelemetrySource.Xtream),
            )
        }
    }
}

/*
 * Turns an Xtream series episode into a playable stream URL wrapped in a PlaybackSource tagged as
 * episode telemetry. canResolve and resolve apply the same id check, so an accepted episode fails
 * only if the connection is missing or not Xtream, or if building the URL throws.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.telemetry.PlaybackTelemetryContext
import com.melsazo.app.shared.telemetry.TelemetryContent
import com.melsazo.app.shared.telemetry.TelemetrySource

import io.ktor.http.encodeURLPathPart

import java.util.concurrent.CancellationException

class SeriesPlaybackSourceResolver(
    private val repository: ConnectionRepository,
) : SeriesPlaybackResolver {
    /**
     * Checks only the episode id and does no repository lookup.
     */
    override fun canResolve(episode: SeriesEpisode): Boolean = episode.rawEpisodeId() != null

    override suspend fun resolve(
        connectionId: ConnectionId,
        episode: SeriesEpisode,
    ): PlaybackResolutionResult {
        return try {
            // Both a missing profile and a non-Xtream profile give EPISODE_UNAVAILABLE rather than
            // the generic error.
            val profile = repository.findById(connectionId) as? XtreamConnectionProfile
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.EPISODE_UNAVAILABLE)
            val rawEpisodeId = episode.rawEpisodeId()
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.EPISODE_UNAVAILABLE)
            val extension = episode.containerExtension.safeExtension()
            val baseUrl = profile.serverUrl.value.trimEnd('/')
            // The password is read inside the useSecret block, and the PlaybackSource built there
            // is the block's result.
            val source = profile.credentials.password.useSecret { password ->
                PlaybackSource.from(
                    url = buildString {
                        append(baseUrl)
                        append("/series/")
                        // Only the credentials are path-encoded; the id and extension need no
                        // encoding because they were already checked to be alphanumeric.
                        append(profile.credentials.username.encodeURLPathPart())
                        append('/')
                        append(password.encodeURLPathPart())
                        append('/')
                        append(rawEpisodeId)
                        append('.')
                        append(extension)
                    },
                    telemetry = PlaybackTelemetryContext(
                        content = TelemetryContent.Episode,
                        source = TelemetrySource.Xtream,
                    ),
                )
            }
            PlaybackResolutionResult.Success(source)
        } catch (e: CancellationException) {
            // Cancellation must reach the caller instead of becoming a failure result.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as one from the repository, becomes EPISODE_GENERIC.
            PlaybackResolutionResult.Failure(PlaybackResolutionError.EPISODE_GENERIC)
        }
    }

    private fun SeriesEpisode.rawEpisodeId(): String? {
        // removePrefix leaves an id without the prefix unchanged, so "xtream-series-episode-123"
        // and "123" both give "123". "xtream-series-episode-" alone gives "" and is rejected.
        val value = id.value.removePrefix(EPISODE_ID_PREFIX)
        return value.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
    }

    private fun String?.safeExtension(): String {
        // For example, " MKV " becomes "mkv", while null, blank, "mp4?x" or more than eight
        // characters all fall back to "ts".
        val candidate = this?.trim()?.lowercase()
        return candidate?.takeIf { it.matches(SAFE_EXTENSION) } ?: DEFAULT_SERIES_EXTENSION
    }

    private companion object {
        const val EPISODE_ID_PREFIX = "xtream-series-episode-"
        const val DEFAULT_SERIES_EXTENSION = "ts"
        val SAFE_EXTENSION = Regex("[A-Za-z0-9]{1,8}")
    }
}

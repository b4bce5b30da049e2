/*
 * Builds a direct movie stream URL of the form base/movie/user/password/id.ext from a stored
 * Xtream connection, tagged as movie telemetry. It follows the same steps as the series resolver
 * but uses the "xtream-vod-" prefix and MOVIE error codes.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.telemetry.PlaybackTelemetryContext
import com.melsazo.app.shared.telemetry.TelemetryContent
import com.melsazo.app.shared.telemetry.TelemetrySource

import io.ktor.http.encodeURLPathPart

import java.util.concurrent.CancellationException

class VodPlaybackSourceResolver(
    private val repository: ConnectionRepository,
) : VodPlaybackResolver {
    override fun canResolve(details: VodMovieDetails): Boolean {
        // Only an id that still has digits after the prefix is removed passes, and no repository
        // lookup is done.
        return details.rawStreamId() != null
    }

    override suspend fun resolve(
        connectionId: ConnectionId,
        details: VodMovieDetails,
    ): PlaybackResolutionResult {
        return try {
            // A missing connection and a non-Xtream one both give MOVIE_UNAVAILABLE.
            val profile = repository.findById(connectionId) as? XtreamConnectionProfile
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.MOVIE_UNAVAILABLE)
            val rawStreamId = details.rawStreamId()
                ?: return PlaybackResolutionResult.Failure(PlaybackResolutionError.MOVIE_UNAVAILABLE)
            val extension = details.containerExtension.safeExtension()
            val baseUrl = profile.serverUrl.value.trimEnd('/')
            // The password is read inside the useSecret block, and the source built there is
            // returned from it.
            val source = profile.credentials.password.useSecret { password ->
                PlaybackSource.from(
                    url = buildString {
                        append(baseUrl)
                        append("/movie/")
                        // Credentials are path-encoded so characters such as '/' cannot add path
                        // segments.
                        append(profile.credentials.username.encodeURLPathPart())
                        append('/')
                        append(password.encodeURLPathPart())
                        append('/')
                        append(rawStreamId)
                        append('.')
                        append(extension)
                    },
                    telemetry = PlaybackTelemetryContext(
                        content = TelemetryContent.Movie,
                        source = TelemetrySource.Xtream,
                    ),
                )
            }
            PlaybackResolutionResult.Success(source)
        } catch (e: CancellationException) {
            // Cancellation must reach the caller instead of becoming a failure result.
            throw e
        } catch (e: Exception) {
            // Any other exception maps to MOVIE_GENERIC.
            PlaybackResolutionResult.Failure(PlaybackResolutionError.MOVIE_GENERIC)
        }
    }

    private fun VodMovieDetails.rawStreamId(): String? {
        // "xtream-vod-42" and "42" both give "42", while "xtream-vod-" or "xtream-vod-4a" give
        // null.
        return movieId.value.removePrefix("xtream-vod-").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
    }

    private fun String?.safeExtension(): String {
        // For example, " MP4 " becomes "mp4", while null, blank or over-long values fall back to
        // "ts".
        return this?.trim()
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
            ?: DEFAULT_VOD_EXTENSION
    }

    private companion object {
        const val DEFAULT_VOD_EXTENSION = "ts"
    }
}

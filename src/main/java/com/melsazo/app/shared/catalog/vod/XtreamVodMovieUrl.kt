package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

/**
 * Player API URL for [action]: `{base}/player_api.php?username=U&password=P&action=A`. The path
 * segment is appended to any path already in the base URL, and the query values are encoded.
 */
internal fun XtreamConnectionProfile.playerApiUrl(action: String): String =
    URLBuilder(serverUrl.value).apply {
        appendPathSegments("player_api.php")
        parameters.append("username", credentials.username)
        parameters.append("password", credentials.password.useSecret { it })
        parameters.append("action", action)
    }.buildString()

/** URL of one movie's info record: the player API's get_vod_info action with its vod_id. */
internal object XtreamVodMovieUrl {
    fun details(profile: XtreamConnectionProfile, streamId: String): String =
        URLBuilder(profile.playerApiUrl("get_vod_info")).apply {
            parameters.append("vod_id", streamId)
        }.buildString()
}

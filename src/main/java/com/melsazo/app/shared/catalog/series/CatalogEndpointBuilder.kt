package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

/** Xtream player API endpoint and query, in the form `{base}/player_api.php?username=U&password=P&action=A`. */
internal object CatalogEndpointBuilder {
    /** The player_api.php endpoint, appended to any path already in the base URL. */
    fun xtreamApiUrl(profile: XtreamConnectionProfile): String =
        URLBuilder(profile.serverUrl.value).apply { appendPathSegments("player_api.php") }.buildString()

    /** The account credentials and [action], as query parameters. */
    fun xtreamQuery(profile: XtreamConnectionProfile, action: String): List<Pair<String, String>> = listOf(
        "username" to profile.credentials.username,
        "password" to profile.credentials.password.useSecret { it },
        "action" to action,
    )
}

/*
 * Maps shared-layer English message strings and error enums to Android string resource ids so that
 * text can be shown localized. A table keyed by message text is built once, on first use. It is
 * filled from the entries of three error enums and a set of literal strings. `sharedMessageRes`
 * looks a raw message up in that table and falls back to a generic error id.
 * `localizedSharedMessage` resolves that id inside composition. Every mapping function uses an
 * exhaustive `when`, so a new enum entry fails to compile until it is given a resource.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.network.ConnectionCheckError
import com.melsazo.app.shared.playback.PlaybackResolutionError
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.live.LiveCatalogUiError

/**
 * Keys must match the shared layer's text character for character, including the curly apostrophe
 * in "Couldn’t". A changed wording silently falls through to the generic error.
 */
internal val SharedLiteralMessages = mapOf(
    "Connection details are unavailable." to R.string.cs_err_details_unavailable,
    "The username or password was not accepted." to R.string.cs_err_credentials,
    "Account active" to R.string.cs_conn_account_active,
    "Movies are not available for this connection." to R.string.cs_movies_unavailable,
    "Series are not available for this connection." to R.string.cs_series_unavailable,
    "Couldn’t load movies. Check your connection or try again." to R.string.cs_err_movies_load,
    "Couldn’t load series. Check your connection or try again." to R.string.cs_err_series_load,
    "Couldn’t load movie details. Try again." to R.string.cs_err_movie_details,
    "Couldn’t load series details. Try again." to R.string.cs_err_series_details,
    "Favorites could not be updated." to R.string.cs_err_favorites_update
)

/**
 * Built lazily so the enum entries are only walked on the first lookup, then reused for every
 * later call.
 */
private val SharedMessageTable: Map<String, Int> by lazy {
    buildMap {
        // Keys are the enum's message text, not its name. The lookup therefore works on plain
        // strings that have already left the enum.
        LiveCatalogUiError.entries.forEach { error -> put(error.message, error.messageRes()) }
        PlaybackResolutionError.entries.forEach { error -> put(error.message, error.messageRes()) }
        // This enum contributes its `userMessage` text rather than `message`.
        ConnectionCheckError.entries.forEach { error -> put(error.userMessage, error.messageRes()) }
        // Added last, so in `buildMap` a literal with the same text as an enum message overwrites
        // that entry's id.
        putAll(SharedLiteralMessages)
    }
}

/**
 * TLS and INVALID_PLAYLIST resolve to the same ids as the matching ConnectionCheckError entries.
 */
internal fun LiveCatalogUiError.messageRes(): Int = when (this) {
    LiveCatalogUiError.CREDENTIALS -> R.string.cs_err_credentials
    LiveCatalogUiError.NETWORK -> R.string.cs_err_network
    LiveCatalogUiError.TIMEOUT -> R.string.cs_err_timeout
    LiveCatalogUiError.TLS -> R.string.cs_err_tls
    LiveCatalogUiError.MALFORMED -> R.string.cs_err_catalog_malformed
    LiveCatalogUiError.INVALID_PLAYLIST -> R.string.cs_err_invalid_playlist
    LiveCatalogUiError.LIMIT -> R.string.cs_err_limit
    LiveCatalogUiError.GENERIC -> R.string.cs_err_catalog_generic
}

internal fun PlaybackResolutionError.messageRes(): Int = when (this) {
    PlaybackResolutionError.SOURCE_UNAVAILABLE -> R.string.cs_err_channel_unavailable
    PlaybackResolutionError.GENERIC -> R.string.cs_err_channel_generic
    PlaybackResolutionError.MOVIE_UNAVAILABLE -> R.string.cs_err_movie_unavailable
    PlaybackResolutionError.MOVIE_GENERIC -> R.string.cs_err_movie_generic
    PlaybackResolutionError.EPISODE_UNAVAILABLE -> R.string.cs_err_episode_unavailable
    PlaybackResolutionError.EPISODE_GENERIC -> R.string.cs_err_episode_generic
}

/**
 * HTTP_ERROR, TIMEOUT and NETWORK use connection-specific ids, separate from the catalog error
 * ids.
 */
internal fun ConnectionCheckError.messageRes(): Int = when (this) {
    ConnectionCheckError.HTTP_ERROR -> R.string.cs_err_http
    ConnectionCheckError.TIMEOUT -> R.string.cs_err_conn_timeout
    ConnectionCheckError.NETWORK -> R.string.cs_err_conn_network
    ConnectionCheckError.TLS -> R.string.cs_err_tls
    ConnectionCheckError.MALFORMED_RESPONSE -> R.string.cs_err_malformed_response
    ConnectionCheckError.INVALID_PLAYLIST -> R.string.cs_err_invalid_playlist
}

/**
 * Maps each connection field to its `cs_field_` string id, one per field.
 */
internal fun ConnectionField.validationMessageRes(): Int = when (this) {
    ConnectionField.DISPLAY_NAME -> R.string.cs_field_display_name
    ConnectionField.SERVER_URL -> R.string.cs_field_server_url
    ConnectionField.PLAYLIST_URL -> R.string.cs_field_playlist_url
    ConnectionField.USERNAME -> R.string.cs_field_username
    ConnectionField.PASSWORD -> R.string.cs_field_password
    ConnectionField.EPG_URL -> R.string.cs_field_epg_url
}

/**
 * A null message or text absent from the table gives `cs_err_generic`. For example, "Account
 * active" yields `cs_conn_account_active`, while "foo" yields the generic id.
 */
internal fun sharedMessageRes(message: String?): Int =
    message?.let(SharedMessageTable::get) ?: R.string.cs_err_generic

/**
 * Must be called from a composable, since `stringResource` reads the current resources.
 * Non-composable code should use `sharedMessageRes` instead.
 */
@Composable
internal fun String?.localizedSharedMessage(): String =
    stringResource(sharedMessageRes(this))

/**
 * Supplies the display label id for each of the four sort modes.
 */
internal fun CatalogSortMode.labelRes(): Int = when (this) {
    CatalogSortMode.RecentlyAdded -> R.string.catalog_sort_recent
    CatalogSortMode.OldestAdded -> R.string.catalog_sort_oldest
    CatalogSortMode.TitleAscending -> R.string.catalog_sort_az
    CatalogSortMode.TitleDescending -> R.string.catalog_sort_za
}

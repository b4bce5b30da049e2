/*
 * Maps TV screen state to the navigation rail: railDestination returns the rail entry matching the
 * open screen, or null, and tvRailDestinations builds the entries shown for an account type.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionType

internal fun railDestination(
    context: TvBackContext,
    requiredUpdate: Boolean = false,
    homeUnavailable: Boolean = false,
    connectionsBusy: Boolean = false,
): ForgeRailDestination? = with(context) { when {
    // Checked first, so any playback, fullscreen, guide or details state yields null even when a
    // section flag such as moviesOpen is also set.
    requiredUpdate ||
        vodPlaybackOpen ||
        seriesPlaybackOpen ||
        liveFullscreen ||
        guideOpen ||
        movieDetailsOpen ||
        seriesDetailsOpen -> null
    // Earlier branches win: with both settingsOpen and moviesOpen true, the result is Settings.
    settingsOpen -> ForgeRailDestination.Settings
    moviesOpen -> ForgeRailDestination.Movies
    seriesOpen -> ForgeRailDestination.Series
    liveOpen -> ForgeRailDestination.LiveTv
    collectionsOpen -> ForgeRailDestination.Collections
    // An unavailable home gives null rather than falling through to Connections.
    homeVisible -> if (homeUnavailable) null else ForgeRailDestination.Home
    connectionsListOrEmpty && !connectionsBusy -> ForgeRailDestination.Connections
    else -> null
} }

internal fun tvRailDestinations(
    accountType: ConnectionType?,
    guideReady: Boolean = true,
): List<ForgeRailItem> = buildList {
    // Home, Connections and Settings are always added, so a null account gives just those three.
    // Xtream gives eight entries and any other type gives six.
    add(ForgeRailItem(ForgeRailDestination.Home))
    if (accountType != null) {
        add(ForgeRailItem(ForgeRailDestination.LiveTv))
        // The Guide entry is still listed when the guide is not ready, only disabled.
        add(ForgeRailItem(ForgeRailDestination.Guide, enabled = guideReady))
    }
    if (accountType == ConnectionType.Xtream) {
        add(ForgeRailItem(ForgeRailDestination.Movies))
        add(ForgeRailItem(ForgeRailDestination.Series))
    }
    if (accountType != null) add(ForgeRailItem(ForgeRailDestination.Collections))
    add(ForgeRailItem(ForgeRailDestination.Connections))
    add(ForgeRailItem(ForgeRailDestination.Settings))
}

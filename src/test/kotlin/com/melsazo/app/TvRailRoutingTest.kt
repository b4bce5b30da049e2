/*
 * Covers the pure routing for the TV navigation rail: which destinations appear for a connection
 * type, where focus lands on entering the rail, and which destination is marked for the screen
 * that is open. The shown helper mirrors the app's two steps, building destinations from the
 * connection type and guide readiness and then turning them into items. railDestination takes a
 * TvBackContext flag set plus extra conditions and returns null when the rail should be hidden.
 */
package com.melsazo.app

import com.melsazo.app.ForgeRailDestination.Collections
import com.melsazo.app.ForgeRailDestination.Connections
import com.melsazo.app.ForgeRailDestination.Guide
import com.melsazo.app.ForgeRailDestination.Home
import com.melsazo.app.ForgeRailDestination.LiveTv
import com.melsazo.app.ForgeRailDestination.Movies
import com.melsazo.app.ForgeRailDestination.Series
import com.melsazo.app.ForgeRailDestination.Settings
import com.melsazo.app.shared.domain.connection.ConnectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class TvRailRoutingTest {
    /**
     * Guide readiness defaults to true, so only the tests that care about a disabled guide pass
     * it.
     */
    private fun shown(type: ConnectionType?, guideReady: Boolean = true) =
        forgeRailItems(tvRailDestinations(type, guideReady), type)

    @Test
    fun railShowsMoviesAndSeriesOnlyForXtreamAndConnectionsOnlyWithoutAnAccount() {
        assertEquals(
            listOf(Home, LiveTv, Guide, Movies, Series, Collections, Settings),
            shown(ConnectionType.Xtream).map { it.destination },
        )
        // M3u keeps the same order as Xtream but without Movies and Series. With no account, only
        // Home, Connections and Settings remain.
        assertEquals(listOf(Home, LiveTv, Guide, Collections, Settings), shown(ConnectionType.M3u).map { it.destination })
        assertEquals(listOf(Home, Connections, Settings), shown(null).map { it.destination })
        // A guide that is not ready stays on the rail as a disabled item instead of being removed.
        assertFalse(shown(ConnectionType.M3u, guideReady = false).single { it.destination == Guide }.enabled)
    }

    @Test
    fun focusEntersAtTheSelectedEnabledItemElseTheFirstEnabledContentItem() {
        // In this list Guide is present but disabled, because guideReady is false.
        val items = shown(ConnectionType.Xtream, guideReady = false)
        assertEquals(Movies, forgeRailFocusDestination(items, Movies))
        // The selected Guide is disabled, so focus goes to Home instead.
        assertEquals(Home, forgeRailFocusDestination(items, Guide))
        // With Home disabled and nothing selected, focus lands on Settings, the only enabled item.
        assertEquals(Settings, forgeRailFocusDestination(listOf(ForgeRailItem(Home, enabled = false), ForgeRailItem(Settings)), null))
    }

    @Test
    fun railMarksTheOpenSectionAndHidesBehindPlayersGuideAndDetails() {
        // Baseline context: only Home is visible, and every other screen flag is off. The cases
        // below change one or two flags on copies of it.
        val home = TvBackContext(
            vodPlaybackOpen = false, seriesPlaybackOpen = false, livePlayerOpen = false, liveFullscreen = false,
            guideOpen = false, movieDetailsOpen = false, seriesDetailsOpen = false, moviesOpen = false,
            seriesOpen = false, liveOpen = false, homeVisible = true, connectionsLoading = false,
            connectionsListOrEmpty = false,
        )
        assertEquals(Home, railDestination(home))
        // The extra conditions win over the flags: homeUnavailable and requiredUpdate each hide
        // the rail while Home is visible.
        assertNull(railDestination(home, homeUnavailable = true))
        // When several sections are flagged open, Settings outranks Movies and Movies outranks
        // Live TV.
        assertEquals(Settings, railDestination(home.copy(settingsOpen = true, moviesOpen = true)))
        assertEquals(Movies, railDestination(home.copy(moviesOpen = true, liveOpen = true)))
        // Details screens and fullscreen live playback hide the rail even with their section open.
        assertNull(railDestination(home.copy(moviesOpen = true, movieDetailsOpen = true)))
        assertNull(railDestination(home.copy(liveOpen = true, liveFullscreen = true)))
        assertNull(railDestination(home, requiredUpdate = true))
        // The connections list only counts when Home is not visible. While it is busy, the rail is
        // hidden.
        val connections = home.copy(homeVisible = false, connectionsListOrEmpty = true)
        assertEquals(Connections, railDestination(connections))
        assertNull(railDestination(connections, connectionsBusy = true))
    }
}

package com.melsazo.app

import android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
import android.view.KeyEvent.KEYCODE_CHANNEL_UP
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Live TV jobs from the running app behind the gate, driven by D-pad keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class LiveJobsTest {
    @get:Rule val app = AppHarness()

    /** Opens Live TV from the home shortcut and waits for the guide's now playing on the list. */
    private fun openLive() {
        app.saveXtream("Living room")
        app.start()
        app.home()
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Harbour Today")
    }

    private fun shows(text: String) = app.compose.onAllNodes(
        hasText(text, substring = true) or hasContentDescription(text, substring = true),
        useUnmergedTree = true,
    ).fetchSemanticsNodes().isNotEmpty()

    private fun requested(path: String) = app.provider.requests.any { it.path == path }

    @Test
    fun browseCategoriesWithNowAndNext() {
        openLive()
        assertTrue(shows("6 channels") && shows("Cup Final") && shows("World at Noon"))
        // Down past Uncategorized to News, OK: only the news channels stay listed.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("2 channels")
        assertTrue(shows("Metro 24") && !shows("Field Sports"))
        // Previewing Metro 24 adds Recently watched, which lists it alone.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("Recently watched")
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.waitUntil { !shows("Harbour News") }
        assertTrue(shows("Metro 24") && shows("Metro Business"))
    }

    @Test
    fun previewThenFullscreenPlaysTheStreamUrl() {
        openLive()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Press OK for full screen")
        app.waitUntil { requested("/live/viewer/tv-pass-123/101.ts") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("LIVE TV")
        assertTrue(shows("Harbour News") && shows("Pause") && shows("NEXT  World at Noon"))
    }

    @Test
    fun stageFullScreenOpensThePreviewedChannel() {
        openLive()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Press OK for full screen")
        app.focus("Full screen")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("LIVE TV")
    }

    @Test
    fun zapChannelUpAndDown() {
        openLive()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Press OK for full screen")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Channel 1")
        app.press(KEYCODE_CHANNEL_UP)
        app.waitForText("Channel 2")
        assertTrue(shows("Metro 24") && shows("City Hour"))
        app.waitUntil { requested("/live/viewer/tv-pass-123/102.ts") }
        app.press(KEYCODE_CHANNEL_DOWN)
        app.waitForText("Channel 1")
        assertTrue(shows("Harbour News") && shows("Harbour Today"))
    }

    @Test
    fun favouritesAndRecentlyWatched() {
        openLive()
        // Previewing Harbour News makes it recently watched; holding OK on its row opens its menu.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Recently watched")
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("Remove from recently watched")
        // In the menu Down and OK reach its first action (Full screen); Down to Add to favorites.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { shows("Favorites") && shows("Remove from favorites") }
        // Again, down past Remove from favorites to Remove from recently watched.
        app.hold(KEYCODE_DPAD_CENTER)
        app.waitForText("Remove from recently watched")
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { !shows("Recently watched") }
        // Right along Full screen to Remove from favorites on the channel panel.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { shows("Add to favorites") && !shows("Favorites") }
    }

    @Test
    fun searchChannelsAndFilterCategories() {
        openLive()
        // Up from the first channel to Search channels, OK to type.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.typeText("metro")
        app.waitForText("1 channel")
        assertTrue(shows("Metro 24") && !shows("Harbour News"))
        // Down to the result, left to Filter categories, OK to type.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.typeText("spo")
        app.waitUntil { shows("Sports") && !shows("News") }
        // A filter that matches nothing shows the empty result.
        app.typeText("zzz")
        app.waitForText("No categories match.")
    }

    @Test
    fun liveOsd() {
        openLive()
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Press OK for full screen")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Pause")
        // OK on Pause pauses, OK again plays.
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Paused")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { !shows("Paused") }
        // Left to Audio: the stream's tracks.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("Tracks from the stream")
        assertTrue(shows("Audio 1"))
        // Down to Off, OK: the selector closes.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { !shows("Tracks from the stream") }
        // Right past Subtitles (the stream has none) to TV Guide: the guide opens from the player.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("TV guide")
    }
}

package com.melsazo.app

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Guide jobs from the running app behind the gate, driven by D-pad keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class GuideJobsTest {
    @get:Rule val app = AppHarness()

    /**
     * Opens the guide from the rail: Live TV opens straight into it, before the first XMLTV
     * download is stored, and the guide is read again once it is.
     */
    private fun openGuide(epgUrl: String? = null) {
        app.saveXtream("Living room", epgUrl = epgUrl)
        app.start()
        app.home()
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("TV guide")
        app.waitForText("Morning Desk")
    }

    /** Presses [code] until [done] holds, waiting a moment after each press for the guide to load. */
    private fun pressUntil(code: Int, done: () -> Boolean) {
        repeat(8) {
            if (done()) return
            app.press(code)
            runCatching { app.waitUntil(1_000, done) }
        }
        app.waitUntil(condition = done)
    }

    @Test
    fun guideGridTimeCategoryAndPlay() {
        // The connection's own EPG URL stands in for the provider's xmltv.php.
        openGuide(app.provider.epgUrl)
        assertTrue(app.shows("Morning Desk") && app.shows("Channels 1–6 of 6"))
        assertTrue(app.provider.requests.none { it.path == "/xmltv.php" } && app.provider.requests.any { it.path == "/epg.xml" })
        // Left from the Now pill to the category pill; in the category dialog down to Sports.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("Choose a category")
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("Channels 1–2 of 2")
        assertTrue(app.shows("Cup Final") && !app.shows("Harbour News"))
        // Earlier: the window before the programmes on air; Later: back to them.
        pressUntil(KEYCODE_MEDIA_REWIND) { !app.shows("Cup Final") }
        pressUntil(KEYCODE_MEDIA_FAST_FORWARD) { app.shows("Cup Final") }
        // OK on the focused channel plays it in full screen.
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Pause")
        app.waitUntil { app.provider.requests.any { it.path == "/live/viewer/tv-pass-123/201.ts" } }
    }

    @Test
    fun epgSearch() {
        openGuide()
        // From the Now pill right to Search; OK on the title field to type.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Guide search")
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("cup")
        app.waitForText("1 result")
        assertTrue(app.shows("Cup Final") && app.shows("3 · Field Sports"))
        // Down to the status chips: Finished holds nothing on air, On air brings the result back.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("No programmes found")
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("1 result")
        // Down to the result's Watch: the channel plays in full screen.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("Pause")
        app.waitUntil { app.provider.requests.any { it.path == "/live/viewer/tv-pass-123/201.ts" } }
    }

    @Test
    fun refreshGuide() {
        openGuide(app.provider.epgUrl)
        // From the Now pill right past Search and Back to the Refresh pill: a forced download.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        // Reading the screen in each poll lets the main looper run the refresh between polls.
        app.waitUntil { app.shows("Morning Desk") && app.provider.requests.count { it.path == "/epg.xml" } == 2 }
        app.waitUntil { !app.shows("Refreshing guide") && app.shows("Morning Desk") }
    }
}

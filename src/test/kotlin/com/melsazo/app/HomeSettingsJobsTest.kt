package com.melsazo.app

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.melsazo.app.i18n.AppLanguage
import com.melsazo.app.i18n.AppLocale
import com.melsazo.app.settings.ForgeGeneralPreferences
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.live.LivePlaybackStartedAt
import com.melsazo.app.shared.preferences.live.RecentLiveChannel
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Home, rail and settings jobs from the running app behind the
 * gate, driven by D-pad keys.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class HomeSettingsJobsTest {
    @get:Rule val app = AppHarness()

    private fun home() {
        app.saveXtream("Living room")
        app.start()
        app.home()
    }

    private fun streamRequests(prefix: String) = app.provider.requests.count { it.path.startsWith(prefix) }

    private fun clockShown() = app.compose.onAllNodes(
        SemanticsMatcher("a clock") { node ->
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { CLOCK.matches(it.text) }
        },
        useUnmergedTree = true,
    ).fetchSemanticsNodes().isNotEmpty()

    /** Opens the rail entry [rows] below Home and waits for [shown] (the test JVM's first live catalog can take seconds on a busy machine). */
    private fun openFromRail(rows: Int, shown: String) {
        app.press(KEYCODE_DPAD_LEFT)
        repeat(rows) { app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(shown, 20_000)
    }

    private fun backHome(shown: String, home: String = OPEN_LIVE) {
        app.press(KEYCODE_BACK)
        app.waitUntil { !app.shows(shown) && app.shows(home) }
    }

    @Test
    fun railOpensEachSectionAndBackReturnsAsTheBackTargetsSay() {
        home()
        openFromRail(1, "6 channels")
        backHome("6 channels")
        // The guide closes onto the live list it opened over; Back there returns home.
        openFromRail(2, "TV guide")
        app.press(KEYCODE_BACK)
        app.waitUntil { !app.shows("TV guide") && app.shows("6 channels") }
        backHome("6 channels")
        openFromRail(3, "Search movies")
        backHome("Search movies")
        openFromRail(4, "Search series")
        backHome("Search series")
        openFromRail(5, "No collections yet")
        backHome("No collections yet")
        openFromRail(6, "Reduce motion")
        backHome("Reduce motion")
        // The account row below Settings opens Connections.
        openFromRail(7, "Add connection")
        backHome("Add connection")
    }

    @Test
    fun homeShortcutsRecentChannelsAndContinueWatching() {
        val profile = app.saveXtream("Living room")
        app.start()
        app.home()
        // The shortcuts beside Open Live TV: Series, then Movies.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Search series")
        backHome("Search series")
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("Search movies")
        backHome("Search movies")
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitForText("6 channels")
        // History in the app's stores: a channel watched, a movie left part way.
        runBlocking {
            app.stores.livePreferences.recordRecentlyWatched(
                profile.id,
                RecentLiveChannel(LiveChannelId("xtream-channel-101"), LivePlaybackStartedAt(System.currentTimeMillis()), "Harbour News", 1),
            )
            app.stores.vodProgress.upsert(
                VodPlaybackProgress(VodPlaybackProgressKey(profile.id, VodMovieId("1001")), 600_000L, 5_400_000L, System.currentTimeMillis(), false, "The Quiet Harbour"),
            )
        }
        backHome("6 channels", home = "Recent channels")
        assertTrue(app.shows("Continue watching") && app.shows("11% watched"))
        // Down past Continue watching to the recent channel: it opens Live TV and plays it.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // The first stream of the test JVM can take seconds to be asked for on a busy machine.
        app.waitUntil(20_000) { streamRequests(LIVE_STREAM) == 1 }
        backHome("6 channels", home = "Recent channels")
        // The hero resumes the movie: its details open on Resume, which plays the provider's file.
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.waitForText("Start over")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { streamRequests("/movie/viewer/tv-pass-123/1001.") > 0 }
    }

    @Test
    fun settingsConnectionsAndLibraryEntriesAndAbout() {
        home()
        openFromRail(6, "Reduce motion")
        // Down the sections to About, then up to Connections: its entry opens the connections
        // screen, and Back comes back to it.
        repeat(5) { app.press(KEYCODE_DPAD_DOWN) }
        app.waitForText("Platform")
        assertTrue(app.shows("3.0.1") && app.shows("MelsaZo"))
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        app.waitForText("Manage connections")
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Add connection")
        app.press(KEYCODE_BACK)
        app.waitUntil { app.shows("Manage connections") && !app.shows("Add connection") }
        // Back on the Connections section, down to Library: its entries are Manage categories and
        // Parental controls, the first opens the category manager on the connection's catalogs.
        app.press(KEYCODE_DPAD_DOWN)
        app.waitUntil { app.shows("Manage categories") && app.shows("Parental controls") }
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { app.shows("Living room") && app.shows("Series") }
    }

    @Test
    fun trialAccessShowsTheBannerAndFooterAndUnlockAsksForTheCode() {
        app.saveXtream("Living room")
        var unlockAsked = false
        // The remaining time as the gate words it for a trial with three days left.
        val remaining = app.context.resources.getQuantityString(R.plurals.cs_trial_days_left, 3, 3)
        app.start(trialRemainingText = remaining, onUnlock = { unlockAsked = true })
        app.waitForText(remaining)
        assertTrue(app.shows("Version 3.0.1 · Trial") && app.shows("Activate this TV"))
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.waitUntil { unlockAsked }
    }

    @Test
    fun exitFromHomeAsksWhenTheSettingIsOn() {
        home()
        app.press(KEYCODE_BACK)
        app.waitForText(EXIT_QUESTION)
        // Cancel keeps the app on home; Exit finishes it.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER)
        app.waitUntil { !app.shows(EXIT_QUESTION) }
        assertFalse(app.compose.activity.isFinishing)
        app.press(KEYCODE_BACK)
        app.waitForText(EXIT_QUESTION)
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.compose.activity.isFinishing }
    }

    @Test
    fun generalSettingsAreKeptAndApplied() {
        home()
        assertTrue(clockShown())
        openFromRail(6, "Reduce motion")
        // Right into the switches; OK flips each of the four.
        app.press(KEYCODE_DPAD_RIGHT)
        repeat(4) { row ->
            if (row > 0) app.press(KEYCODE_DPAD_DOWN)
            app.press(KEYCODE_DPAD_CENTER)
        }
        // The app's settings store (a process singleton, so it is read through the app's own door).
        assertEquals(
            ForgeGeneralPreferences(reduceMotion = true, confirmExit = false, showClock = false, dynamicBackground = false),
            ForgeGeneralPreferencesRepository.from(app.context).current,
        )
        // Back leaves the switches for the section list, then settings.
        app.press(KEYCODE_BACK)
        backHome("Reduce motion")
        assertFalse(clockShown())
        // With confirm exit off, Back on home leaves at once.
        app.press(KEYCODE_BACK)
        assertFalse(app.shows(EXIT_QUESTION))
        app.waitUntil { app.compose.activity.isFinishing }
    }

    @Test
    fun playbackSettingsAreKept() {
        home()
        openFromRail(6, "Reduce motion")
        // Down two sections to Playback, right onto picture mode, down to skip back.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        app.waitForText("Skip back")
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Its choices open on the current 10 s; the next is 15 s.
        app.waitForText("30 s")
        app.compose.waitForIdle()
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitUntil { runBlocking { app.stores.playerPreferences.getDevice() }.skipBackwardSeconds == 15 }
        app.waitForText("15 s")
    }

    @Test
    fun languageChangeAsksForConfirmation() {
        home()
        openFromRail(6, "Reduce motion")
        app.press(KEYCODE_DPAD_DOWN)
        app.waitForText("App language")
        // The choices open on System; two down is Spanish, which asks first (in English: no
        // Spanish strings are given) and is kept only once confirmed.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText("Español (España)")
        app.compose.waitForIdle()
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("The app will switch to Español (España).")
        assertEquals(AppLanguage.System, AppLocale.preference(app.context))
        app.compose.waitForIdle()
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { AppLocale.preference(app.context) == AppLanguage.EsEs }
        // The store outlives this test's app: back to System for the others.
        AppLocale.setLanguage(app.context, AppLanguage.System)
    }

    private companion object {
        const val OPEN_LIVE = "Open Live TV"
        const val LIVE_STREAM = "/live/viewer/tv-pass-123/101.ts"
        const val EXIT_QUESTION = "Do you want to leave the app?"
        val CLOCK = Regex("""\d{1,2}:\d{2}(\s?[AaPp][Mm])?""")
    }
}

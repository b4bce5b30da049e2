package com.melsazo.app

import android.os.Looper
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The movies and series jobs, each from home behind the gate with D-pad keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class OnDemandJobsTest {
    @get:Rule val app = AppHarness()
    private lateinit var profile: ConnectionProfile
    private val movies = arrayOf("Lost Luggage", "Night Train", "Paper Kites", "The Quiet Harbour")

    /** Opens home's Movies (1) or Series (2) shortcut and waits for the catalog. */
    private fun openCatalog(shortcut: Int, loaded: String) {
        profile = app.saveXtream("Living room")
        app.start()
        app.home()
        repeat(shortcut) { app.press(KEYCODE_DPAD_RIGHT) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(loaded)
    }

    /** The poster titles left to right in their one row (the focused one also heads the stage above). */
    private fun posters(): List<String> = app.compose.onAllNodes(
        SemanticsMatcher("poster") { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text in movies } == true },
        useUnmergedTree = true,
    ).fetchSemanticsNodes().sortedBy { it.boundsInRoot.left }
        .map { it.config[SemanticsProperties.Text].first().text }.reversed().distinct().reversed()

    private fun requested(action: String, vararg pairs: Pair<String, String>) =
        app.provider.requests.count { it.query["action"] == action && pairs.all { (key, value) -> it.query[key] == value } }

    private fun waitForRequest(path: String, timeoutMillis: Long = 10_000) =
        app.waitUntil(timeoutMillis) { app.provider.requests.any { it.path == path } }

    /** Waits until focus rests on the control showing [label]. */
    private fun focusOn(label: String) = app.waitUntil { focused(label) }

    private fun focused(label: String) = app.compose.onAllNodes(isFocused()).fetchSemanticsNodes().any { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { label in it }
    }

    /** Presses [key] until focus rests on [label]. */
    private fun moveTo(key: Int, label: String) {
        repeat(8) { if (!focused(label)) app.press(key) }
        focusOn(label)
    }

    /** Waits until the store keeps one movie of the connection [check] matches. */
    private fun movieState(check: (VodMovieUserState) -> Boolean) =
        app.waitUntil { runBlocking { app.stores.vodProgress.listMovieStates(profile.id) }.any(check) }

    private fun text(id: Int) = app.context.getString(id)

    @Test
    fun browseMovies() {
        openCatalog(1, "4 titles")
        focusOn("All movies")
        app.waitUntil { posters() == listOf("Lost Luggage", "Night Train", "The Quiet Harbour", "Paper Kites") }
        // Sort: the menu opens on the current mode; two down is Title A–Z, one more Title Z–A.
        moveTo(KEYCODE_DPAD_UP, "Search movies")
        moveTo(KEYCODE_DPAD_RIGHT, "Sort: Recently added")
        sortBy("Title A–Z")
        focusOn("Sort: Title A–Z")
        app.waitUntil { posters() == movies.toList() }
        sortBy("Title Z–A")
        focusOn("Sort: Title Z–A")
        app.waitUntil { posters() == movies.reversed() }
        // Title search, then the category filter and the Comedy category.
        moveTo(KEYCODE_DPAD_LEFT, "Search movies")
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("night")
        app.waitUntil { posters() == listOf("Night Train") }
        app.typeText("")
        app.press(KEYCODE_BACK)
        moveTo(KEYCODE_DPAD_LEFT, "Filter categories")
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("com")
        app.press(KEYCODE_BACK)
        moveTo(KEYCODE_DPAD_DOWN, "Comedy")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { posters() == listOf("Paper Kites", "Lost Luggage") }
        // Refresh asks the provider again.
        moveTo(KEYCODE_DPAD_UP, "Search movies")
        moveTo(KEYCODE_DPAD_RIGHT, "Refresh")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { requested("get_vod_streams") == 2 }
    }

    @Test
    fun backClearsATitleSearchThenLeavesTheCatalog() {
        openCatalog(1, "4 titles")
        focusOn("All movies")
        moveTo(KEYCODE_DPAD_UP, "Search movies")
        app.press(KEYCODE_DPAD_CENTER)
        app.typeText("night")
        app.waitUntil { posters() == listOf("Night Train") }
        // The first Back ends typing, the second clears the search, the third leaves.
        app.press(KEYCODE_BACK, KEYCODE_BACK)
        app.waitUntil { posters().size == 4 }
        app.press(KEYCODE_BACK)
        app.waitForText("Open Live TV")
    }

    @Test
    fun movieDetailsAndPlayback() {
        openCatalog(1, "4 titles")
        focusOn("All movies")
        moveTo(KEYCODE_DPAD_RIGHT, "Night Train")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Strangers share a sleeper car.")
        assertEquals(1, requested("get_vod_info", "vod_id" to "1002"))
        // Favourite and watched from the details, kept in the store.
        focusOn("Play")
        moveTo(KEYCODE_DPAD_RIGHT, "Add to favorites")
        app.press(KEYCODE_DPAD_CENTER)
        moveTo(KEYCODE_DPAD_RIGHT, "Mark as watched")
        app.press(KEYCODE_DPAD_CENTER)
        focusOn("Mark as unwatched")
        movieState { it.favorite && it.explicitlyWatched }
        // Play hands the player the movie's stream with its container extension; the movie
        // played to its end is kept as completed.
        moveTo(KEYCODE_DPAD_LEFT, "Play")
        app.press(KEYCODE_DPAD_CENTER)
        waitForRequest("/movie/${app.provider.username}/${app.provider.password}/1002.mkv")
        app.waitForText(text(R.string.cplayer_ended_title), 20_000)
        focusOn("Exit player")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { runBlocking { app.stores.vodProgress.list(profile.id) }.any { it.completed } }
        app.press(KEYCODE_BACK)
        app.waitForText(text(R.string.nav_favorites))
        app.waitForText(text(R.string.catalog_category_watched))
    }

    @Test
    fun unreachableProviderShowsTheDetailsErrorWithRetry() {
        openCatalog(1, "4 titles")
        focusOn("All movies")
        moveTo(KEYCODE_DPAD_RIGHT, "Night Train")
        app.provider.close()
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.cin_details_movie_error))
        // Retry asks again and, with the provider still away, shows the error again; Back leaves.
        focusOn(text(R.string.cin_details_retry))
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.cin_details_movie_error))
        app.press(KEYCODE_BACK)
        focusOn("Night Train")
    }

    @Test
    fun favouriteAndWatchedFromThePosterMenu() {
        openCatalog(1, "4 titles")
        focusOn("All movies")
        moveTo(KEYCODE_DPAD_RIGHT, "Lost Luggage")
        posterMenu("Add to favorites")
        app.waitForText(text(R.string.nav_favorites))
        focusOn("Lost Luggage")
        posterMenu("Mark as watched")
        app.waitForText(text(R.string.catalog_category_watched))
        movieState { it.favorite && it.explicitlyWatched }
    }

    @Test
    fun browseSeriesAndItsDetails() {
        openCatalog(2, "The Lighthouse Files")
        focusOn("All series")
        moveTo(KEYCODE_DPAD_RIGHT, "The Lighthouse Files")
        app.press(KEYCODE_DPAD_CENTER)
        focusOn("Season 1 (3)")
        assertEquals(1, requested("get_series_info", "series_id" to "5001"))
        // The provider's series info: plot, then year, rating and genre.
        app.waitForText("A keeper solves coastal mysteries.")
        app.waitForText("2020  ·  ★ 8.3  ·  Mystery")
        // The second season's episodes; one episode watched, then the whole series, then favourite.
        moveTo(KEYCODE_DPAD_RIGHT, "Season 2 (2)")
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN)
        focusOn("The Return")
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { runBlocking { app.stores.vodProgress.listEpisodeUserStates(profile.id) }.size == 1 }
        moveTo(KEYCODE_DPAD_UP, "Mark series as watched")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { runBlocking { app.stores.vodProgress.listEpisodeUserStates(profile.id) }.size == 5 }
        moveTo(KEYCODE_DPAD_LEFT, "Add to favorites")
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { runBlocking { app.stores.vodProgress.listSeriesStates(profile.id) }.any { it.favorite } }
        app.press(KEYCODE_BACK)
        app.waitForText(text(R.string.nav_favorites))
        app.waitForText(text(R.string.catalog_category_watched))
    }

    @Test
    fun playEpisodeAndAutoplayTheNext() {
        openCatalog(2, "The Lighthouse Files")
        runBlocking { app.stores.playerPreferences.updateAccount(profile.id) { it.copy(autoplayNextEpisode = true) } }
        focusOn("All series")
        moveTo(KEYCODE_DPAD_RIGHT, "The Lighthouse Files")
        app.press(KEYCODE_DPAD_CENTER)
        focusOn("Season 1 (3)")
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val episode = "/series/${app.provider.username}/${app.provider.password}/"
        waitForRequest("${episode}6101.mp4")
        // The ended episode offers the next one, which starts by itself.
        app.waitForText("S1 · E2 · The Lantern", 20_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EpisodeAutoplayDelayMs))
        waitForRequest("${episode}6102.mp4", 30_000)
    }

    /** Opens the sort menu on the focused sort button and picks [mode]. */
    private fun sortBy(mode: String) {
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.catalog_sort_menu_title))
        moveTo(KEYCODE_DPAD_DOWN, mode)
        app.press(KEYCODE_DPAD_CENTER)
    }

    /**
     * Long-presses the focused poster and picks [action]. The harness sends the hold's release
     * before the menu's window shows, so one more press arms the menu as the release does.
     */
    private fun posterMenu(action: String) {
        app.hold(KEYCODE_DPAD_CENTER)
        app.press(KEYCODE_DPAD_CENTER)
        moveTo(KEYCODE_DPAD_DOWN, action)
        app.press(KEYCODE_DPAD_CENTER)
    }
}

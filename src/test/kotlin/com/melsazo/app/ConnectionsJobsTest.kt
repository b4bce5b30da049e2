/*
 * Runs the whole app through the AppHarness rule and drives it only with remote key presses and
 * text typing. Results are checked three ways: by waiting for on-screen text, by reading the
 * Android connection store, and by counting requests the harness provider received. The helpers
 * below encode the exact key paths to the connections list, the add form and a row's action menu.
 * A change to focus order or rail rows on those screens breaks every test that uses them.
 */
package com.melsazo.app

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import com.melsazo.app.shared.android.storage.AndroidConnectionPersistence
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The connections jobs, from the running app and its remote keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class ConnectionsJobsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Runs a suspend read on the persistence store with runBlocking, so assertions can read stored
     * state directly.
     */
    private fun <T> stored(read: suspend AndroidConnectionPersistence.() -> T): T = runBlocking { app.stores.persistence.read() }

    /**
     * Resolves a string resource with its format arguments, matching what the app shows.
     */
    private fun text(res: Int, vararg args: Any) = app.context.getString(res, *args)

    /** From home: Left into the rail, down to the account row, which opens the connections. */
    private fun openConnectionsFromHome() {
        // The two Lefts reach the rail, and the account row is eight rows down, so adding or
        // removing a rail row shifts this path.
        app.home()
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        repeat(8) { app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.conn_subtitle_list_hint))
    }

    /** From the first-run screen: Add, the type card ([m3u] one to the right), then into the form. */
    private fun openAddForm(m3u: Boolean = false) {
        // The waits make each press land on the screen it is meant for; without them a key could
        // reach the previous screen.
        app.waitForText(text(R.string.conn_empty_title))
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.conn_subtitle_source_type))
        if (m3u) app.press(KEYCODE_DPAD_RIGHT)
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.conn_field_display_name))
        // Moves focus from the top of the form onto the first field, which fill expects to be
        // focused.
        app.press(KEYCODE_DPAD_DOWN)
    }

    /** Fills the fields from the focused one down (null skips one), ending below the last. */
    private fun fill(vararg values: String?) = values.forEach { value ->
        if (value != null) {
            // OK starts editing, the text is typed, and Back ends editing so that Down moves to
            // the next field.
            app.press(KEYCODE_DPAD_CENTER)
            app.typeText(value)
            app.press(KEYCODE_BACK)
        }
        // Runs for every value, null included, which is how null skips a field.
        app.press(KEYCODE_DPAD_DOWN)
    }

    /** Opens the focused row's actions and activates the [index]th (Test, Edit, Delete). */
    private fun rowAction(index: Int) {
        // Right reaches the row's action button. The menu title is shown uppercased, so the wait
        // uppercases the resource text.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.conn_actions_title).uppercase())
        repeat(index) { app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
    }

    @Test
    fun listsSavedConnectionsAndChoosingOneMakesItActive() {
        // Living room is saved first and Bedroom second, so Bedroom is listed first.
        val livingRoom = app.saveXtream("Living room")
        app.saveM3u("Bedroom")
        app.start()
        openConnectionsFromHome()
        assertTrue(app.shows("Living room") && app.shows("Bedroom") && app.shows(text(R.string.conn_current)))
        // Newest first, focus on the active one: the other row is below it.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Choosing a row stores it as the last selected connection, and the app then returns to
        // home.
        app.waitUntil { stored { lastSelectedConnectionId() } == livingRoom.id }
        app.waitForText(text(R.string.home_cinematic_open_live))
    }

    @Test
    fun firstRunAddsAnXtreamConnectionAndOpensHomeWithItsCatalog() {
        app.start()
        openAddForm()
        // Four values fill name, server, username and password, which leaves focus on the empty
        // EPG field.
        fill("Harbour", app.provider.baseUrl, app.provider.username, app.provider.password)
        // The extra Down passes the EPG field before Right and OK act on the form.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.home()
        // single() fails unless exactly one connection was saved.
        val saved = stored { list() }.single()
        assertEquals(listOf("Harbour", saved.id), listOf(saved.displayName.value, stored { lastSelectedConnectionId() }))
        // Its live catalog, from the rail.
        app.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        app.waitForText("Harbour News", 20_000)
    }

    @Test
    fun addsAnM3uConnectionWithItsGuide() {
        app.start()
        openAddForm(m3u = true)
        // Three values fill name, playlist and guide, so no extra Down is needed before Right and
        // OK.
        fill("Kitchen", app.provider.playlistUrl, app.provider.epgUrl)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.home_cinematic_open_live))
        // The cast fails the test if the saved profile is not an M3u one.
        val saved = stored { list() }.single() as M3uConnectionProfile
        assertEquals(listOf("Kitchen", app.provider.playlistUrl, app.provider.epgUrl), listOf(saved.displayName.value, saved.playlistUrl.value, saved.epgUrl?.value))
    }

    @Test
    fun testsASavedConnectionAndTheFormAgainstUnreachableAndRealServers() {
        // The wrong password makes the provider refuse the account, which rowAction(0), the Test
        // action, reports as a credentials error.
        app.saveXtream("Wrong", password = "nope")
        app.start()
        openConnectionsFromHome()
        rowAction(0)
        app.waitForText(text(R.string.cs_err_credentials))
        // The form: an unreachable server, then the stand-in.
        val closedPort = ServerSocket(0).use { it.localPort }
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.conn_subtitle_source_type))
        app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN)
        // The final null skips the EPG field, leaving focus on the control that OK then activates
        // to run the test.
        fill("Probe", "http://localhost:$closedPort", app.provider.username, app.provider.password, null)
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.cs_err_conn_network), 20_000)
        // The test disabled the focused Test button, so focus is back at the top of the form.
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        // After two Downs from the top, focus is on the server field: only the URL is retyped, and
        // the nulls keep username, password and EPG.
        fill(app.provider.baseUrl, null, null, null)
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.cs_conn_account_active))
        // Two account checks reached the provider: the saved Wrong connection and the final form
        // test. The closed-port attempt never reached it.
        assertEquals(2, app.provider.requests.count { it.path == "/player_api.php" && it.query["action"] == null })
    }

    @Test
    fun editKeepsSecretsUnlessRetyped() {
        val saved = app.saveXtream("Living room", epgUrl = app.provider.epgUrl)
        app.start()
        openConnectionsFromHome()
        // Index 1 opens Edit, which shows the hint that the saved password is kept unless retyped.
        rowAction(1)
        app.waitForText(text(R.string.conn_keep_saved_password))
        app.press(KEYCODE_DPAD_DOWN)
        // Renames to Den and retypes only the password. The nulls leave server, username and EPG
        // as loaded.
        fill("Den", null, null, "changed", null)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { stored { findById(saved.id) }?.displayName?.value == "Den" }
        val edited = stored { findById(saved.id) } as XtreamConnectionProfile
        // useSecret { it } exposes the stored password so it can be compared.
        assertEquals("changed", edited.credentials.password.useSecret { it })
        assertEquals(listOf(app.provider.username, app.provider.epgUrl), listOf(edited.credentials.username, edited.epgUrl?.value))
    }

    @Test
    fun deleteAfterConfirmingRemovesTheConnectionAndItsData() {
        val kept = app.saveXtream("Living room")
        val gone = app.saveM3u("Bedroom")
        // Seeds a favorite for the connection to be deleted, so the test can check that its data
        // goes too.
        runBlocking { app.stores.livePreferences.toggleFavorite(gone.id, LiveChannelId("101")) }
        app.start()
        openConnectionsFromHome()
        rowAction(2)
        app.waitForText(text(R.string.conn_delete_warning, "Bedroom"))
        // Back cancels: nothing is deleted. Then Delete, below Cancel, confirms.
        app.press(KEYCODE_BACK)
        app.waitUntil { !app.shows(text(R.string.conn_delete_warning, "Bedroom")) }
        // After the Back, both connections are still stored.
        assertEquals(2, stored { list() }.size)
        rowAction(2)
        app.waitForText(text(R.string.conn_delete_warning, "Bedroom"))
        app.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Waits on the emptied favorites, which shows that deletion also clears that connection's
        // live preferences.
        app.waitUntil { runBlocking { app.stores.livePreferences.get(gone.id) }.favorites.isEmpty() }
        assertEquals(listOf(kept.id), stored { list() }.map { it.id })
        // After the delete, no connection is left selected.
        assertNull(stored { lastSelectedConnectionId() })
        app.waitUntil { !app.shows("Bedroom") && app.shows("Living room") }
    }

    @Test
    fun anEmptyFieldOrABadUrlShowsTheFormsMessageAndSavesNothing() {
        app.start()
        openAddForm()
        // The bad URL and the skipped password are both invalid; the nulls leave password and EPG
        // empty.
        fill("Harbour", "not a url", app.provider.username, null, null)
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.cs_field_server_url))
        // Both field messages show at once, so validation reports every bad field, not just the
        // first.
        assertTrue(app.shows(text(R.string.cs_field_password)))
        assertTrue(stored { list() }.isEmpty())
    }
}

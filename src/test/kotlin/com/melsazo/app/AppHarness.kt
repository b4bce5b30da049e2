package com.melsazo.app

import android.content.Context
import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.M3uConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.shared.updates.UpdateManifest
import com.melsazo.app.shared.updates.createUpdateHttpClient
import io.ktor.client.HttpClient
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import com.melsazo.app.stubs.provider.IptvProviderStandIn
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The start of every job test: the app as the licence gate shows it once access is granted
 * (TvAppSessionContent with the app's own TvAppSession), the keystore stand-in registered and the
 * IPTV provider stand-in ([provider]) on a free localhost port. Use it as the one rule of a
 * Robolectric test annotated `@Config(qualifiers = AppHarness.TV)`.
 *
 * The stores are process singletons that outlive a Robolectric test: before each test the saved
 * connections are cleared (and again after it), the general settings reset and the update cache is
 * marked fresh, so no test asks the fixed update host; the other stores key their data by
 * connection, and [saveXtream] and [saveM3u] give each connection a new id.
 */
class AppHarness : TestRule {
    val compose = createAndroidComposeRule<ComponentActivity>()
    val provider: IptvProviderStandIn = IptvProviderStandIn.fromResources("provider")
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val stores: TvAppStores get() = TvAppStores.get(context)

    /** The session the app content built, once [start] has run. */
    internal var session: TvAppSession? = null
        private set

    /** Whether [start] ran and [home] has not yet. */
    private var started = false

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(AndroidKeyStoreRule()).around(
            object : ExternalResource() {
                override fun before() {
                    provider.start()
                    ForgeGeneralPreferencesRepository.from(context).resetToDefaults()
                    runBlocking {
                        stores.persistence.clearForTesting()
                        stores.updates.saveValid(
                            UpdateManifest(11, "3.0.1", 1, "https://updates.example/download/tv", "2026-01-01T00:00:00Z", emptyList()),
                            System.currentTimeMillis(),
                        )
                    }
                }

                override fun after() {
                    session?.close()
                    provider.close()
                    runBlocking { stores.persistence.clearForTesting() }
                }
            },
        ).around(compose).apply(base, description)

    /**
     * Shows the app: Licensed, or in trial when [trialRemainingText] is given. A test of the update
     * check hands in an [updateClient] on a Ktor MockEngine.
     */
    fun start(trialRemainingText: String? = null, onUnlock: () -> Unit = {}, updateClient: HttpClient = createUpdateHttpClient()) {
        compose.setContent {
            // The general settings reach the app as MainActivity hands them on.
            val preferences by ForgeGeneralPreferencesRepository.from(context).preferences.collectAsState()
            CompositionLocalProvider(
                LocalForgeReduceMotion provides preferences.reduceMotion,
                LocalForgeGeneralPreferences provides preferences,
            ) {
                TvAppSessionContent(
                    licenseFooterStatus = if (trialRemainingText == null) LicenseFooterStatus.Licensed else LicenseFooterStatus.Trial,
                    trialRemainingText = trialRemainingText,
                    onUnlock = onUnlock,
                    createSession = { TvAppSession(context, stores, null, updateClient) },
                    onSessionChanged = { created -> if (created != null) session = created },
                )
            }
        }
        // The app is built again once its parental session is the selected connection's: keys before that reach the first build.
        waitUntil { settled() }
        started = true
    }

    /** Saves an Xtream connection to the provider stand-in and makes it the active one. */
    fun saveXtream(name: String, password: String = provider.password, epgUrl: String? = null): ConnectionProfile =
        save(ConnectionProfileValidator.validateXtream(newId(), XtreamConnectionDraft(name, provider.baseUrl, provider.username, password, epgUrl), now()))

    /** Saves an M3U connection to the stand-in's playlist and makes it the active one. */
    fun saveM3u(name: String, epgUrl: String? = null): ConnectionProfile =
        save(ConnectionProfileValidator.validateM3u(newId(), M3uConnectionDraft(name, provider.playlistUrl, epgUrl), now()))

    private fun save(result: ConnectionValidationResult<ConnectionProfile>): ConnectionProfile =
        (result as ConnectionValidationResult.Valid).value.also { profile ->
            runBlocking {
                stores.persistence.save(profile)
                stores.persistence.select(profile.id)
            }
        }

    private fun newId() = checkNotNull(ConnectionId.from(UUID.randomUUID().toString()))

    private fun now() = ConnectionTimestamps(ConnectionTimestamp(System.currentTimeMillis()))

    /** Presses each key (KeyEvent.KEYCODE_DPAD_DOWN, KEYCODE_BACK, ...) as a remote sends it. */
    fun press(vararg keyCodes: Int) = keyCodes.forEach { code ->
        send(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Types a channel number or PIN with the digit keys. */
    fun pressDigits(digits: String) = press(*digits.map { KeyEvent.KEYCODE_0 + (it - '0') }.toIntArray())

    /** Holds a key past the long-press timeout: a first down, one repeat, then the release. */
    fun hold(keyCode: Int) {
        val up = ViewConfiguration.getLongPressTimeout().toLong()
        send(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0), KeyEvent(0, up / 2, KeyEvent.ACTION_DOWN, keyCode, 1), KeyEvent(0, up, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /** Sends the events to the topmost window, as on a device, so an open dialog gets them. */
    private fun send(vararg events: KeyEvent) {
        val window = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }.last()
        events.forEach { event -> compose.runOnUiThread { window.dispatchKeyEvent(event) } }
        compose.waitForIdle()
    }

    /** Replaces the text of the focused text field (there is no IME under Robolectric). */
    fun typeText(text: String) {
        waitUntil { compose.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isFocused() and hasSetTextAction()).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Waits for an empty PIN pad (a new step) with focus on its key 1, types [pin] and presses OK (down to Delete, right past 0). */
    fun enterPin(pin: String) {
        waitUntil {
            compose.onAllNodes(hasContentDescription(context.getString(R.string.parental_pad_digits_entered, 0)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(isFocused() and (hasText("1") or hasAnyDescendant(hasText("1")))).fetchSemanticsNodes().isNotEmpty()
        }
        pressDigits(pin)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Waits for the screen, moves into it from the rail when focus stayed there, and waits for [text] to hold focus. */
    fun focus(text: String) {
        waitForText(text)
        if (!focused(text)) press(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil { focused(text) }
    }

    fun focused(text: String) =
        compose.onAllNodes(isFocused() and (hasText(text, substring = true) or hasContentDescription(text) or hasAnyDescendant(hasText(text, substring = true))))
            .fetchSemanticsNodes().isNotEmpty()

    /** Home › rail › Settings › Library, right into its rows, down [rows] to [title] and OK. */
    fun openLibrarySetting(rows: Int, title: String) {
        home()
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        repeat(6) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        focus(context.getString(R.string.settings_general))
        repeat(4) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        repeat(rows) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        waitUntil { focused(title) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /**
     * Backs out to home (Open Live TV shown) and waits for focus there, so the next keys reach it. Right after [start]
     * home is waited for, as Back would reach it as it comes (and ask to exit); after a switch, the app's rebuild for it.
     */
    fun home() {
        if (started) waitForText("Open Live TV")
        started = false
        repeat(4) { if (!shows("Open Live TV")) press(KeyEvent.KEYCODE_BACK) }
        waitUntil { settled() && shows("Open Live TV") && compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun settled() = session?.parentalControl?.changes?.value?.connectionId == runBlocking { stores.persistence.lastSelectedConnectionId() }

    /** Backs out to home, then rail › Live TV, focus on All channels. */
    fun openLiveTv() {
        home()
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        focus("All channels")
    }

    /** Runs [block] off the main thread, the looper turning meanwhile (app coroutines there may hold the parental lock). */
    fun <T> await(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Whether [text] shows somewhere on the screen. */
    fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] shows somewhere on the screen. */
    fun waitForText(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) { shows(text) }

    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis, condition)

    companion object {
        const val TV = "w960dp-h540dp-land-television-xhdpi"
    }
}

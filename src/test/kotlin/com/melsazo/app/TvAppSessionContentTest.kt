/*
 * Checks the first-run path of TvAppSessionContent: with no saved connection it shows the empty
 * connections screen, and once a validated Xtream profile is saved and selected, a fresh
 * TvAppSession opens Home. The test writes straight to the shared TvAppStores, then bumps a key so
 * that the content drops its old session and calls createSession again, which reads the stores
 * anew. Reduce-motion is turned off and default general preferences are provided, because the
 * content reads both from composition locals.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.settings.ForgeGeneralPreferences
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvAppSessionContentTest {
    /**
     * Order 0 sets up the key store before the compose rule at order 1, so stored secrets can be
     * encrypted and decrypted once the content starts.
     */
    @get:Rule(order = 0)
    val keyStore = AndroidKeyStoreRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Waits up to 10 seconds for any node whose text contains the given string. Substring matching
     * lets a label count when it sits inside longer text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFreshInstallShowsTheFirstRunConnectionsScreenAndASavedConnectionOpensHomeWithTheRail() {
        // Snapshot state: each increment changes the key below, which disposes the old content and
        // builds a new one with a new session.
        var session by mutableIntStateOf(0)
        compose.setContent {
            CompositionLocalProvider(
                LocalForgeReduceMotion provides false,
                LocalForgeGeneralPreferences provides ForgeGeneralPreferences(),
            ) {
                // Without this key the existing session would stay alive and would never see the
                // profile saved later in the test.
                key(session) {
                    TvAppSessionContent(
                        licenseFooterStatus = LicenseFooterStatus.Licensed,
                        trialRemainingText = null,
                        onUnlock = {},
                        createSession = { TvAppSession(context, TvAppStores.get(context), null) },
                        onSessionChanged = {},
                    )
                }
            }
        }
        waitForText(context.getString(R.string.conn_empty_title))

        // Same stores instance the session's createSession lambda uses, so the writes below are
        // visible to the next session.
        val stores = TvAppStores.get(context)
        // Validation must succeed for this draft. The cast throws if the validator rejects it,
        // which fails the test early.
        val profile = (
            ConnectionProfileValidator.validateXtream(
                checkNotNull(ConnectionId.from("home")),
                XtreamConnectionDraft("Living room", "http://localhost:1", "user", "secret", null),
                ConnectionTimestamps(ConnectionTimestamp(1L)),
            ) as ConnectionValidationResult.Valid
            ).value
        // Both the save and the selection finish before the session is rebuilt, so the new session
        // finds a selected connection.
        runBlocking {
            stores.persistence.save(profile)
            stores.persistence.select(profile.id)
        }
        session++
        // Home, with the rail marking Home and showing the saved connection as its account.
        waitForText(context.getString(R.string.home_cinematic_open_live))
        // Only the Home entry is checked for selection. Its content description comes from the
        // same resource the rail uses.
        compose.onNode(hasContentDescription(context.getString(R.string.nav_home)) and isSelected()).assertExists()
        compose.onNode(hasContentDescription("Living room", substring = true)).assertExists()
        compose.onNodeWithText(context.getString(R.string.conn_empty_title)).assertDoesNotExist()
    }
}

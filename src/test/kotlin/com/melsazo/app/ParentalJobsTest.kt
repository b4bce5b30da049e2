package com.melsazo.app

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.isFocused
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.parental.ParentalResult
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The parental control jobs (PIN, recovery code, lock now, disable, category locks) from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class ParentalJobsTest {
    @get:Rule
    val app = AppHarness()

    private val control get() = checkNotNull(app.session).parentalControl

    /** Change PIN: a wrong current PIN is refused; after the right one the new PIN unlocks, the old no longer. */
    @Test
    fun changePin() {
        val profile = enabled()
        openParental("123456")
        action(R.string.parental_action_change_pin)
        app.waitForText(text(R.string.parental_current_pin_title))
        pins("111111", "654321", "654321")
        app.waitForText(text(R.string.parental_error_wrong_pin))
        pins("123456", "654321", "654321")
        app.waitForText(text(R.string.parental_feedback_pin_changed))
        assertEquals(ParentalResult.InvalidCredential, app.await { control.unlock(profile.id, "123456") })
        assertEquals(ParentalResult.Success, app.await { control.unlock(profile.id, "654321") })
    }

    /** A new recovery code is shown; Forgot PIN on the PIN prompt then takes it to set a new PIN. */
    @Test
    fun newRecoveryCodeThenForgotPin() {
        val profile = enabled()
        openParental("123456")
        action(R.string.parental_action_recovery_code)
        app.waitForText(text(R.string.parental_rotate_message))
        app.enterPin("123456")
        val code = recoveryCode()
        app.waitForText(text(R.string.parental_feedback_code_rotated))
        app.home()
        openParental(null)
        app.press(KEYCODE_DPAD_LEFT)
        app.waitUntil { app.focused(text(R.string.parental_action_forgot_pin)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.parental_recovery_message))
        app.typeText(code)
        app.waitForText(text(R.string.parental_recovery_hint_ready))
        // The keyboard's Done submits the code.
        app.compose.onNode(isFocused() and hasSetTextAction()).performImeAction()
        pins("246810", "246810")
        recoveryCode()
        app.waitUntil { !app.shows(text(R.string.parental_eyebrow).uppercase()) }
        assertEquals(ParentalResult.Success, app.await { control.unlock(profile.id, "246810") })
    }

    /** Lock now locks again (the category asks the PIN anew); a channel playing from it stops when a lock applies. */
    @Test
    fun lockNowAndPlaybackStopsOnLock() {
        val profile = enabled(lockKids = true)
        assertEquals(ParentalResult.Success, app.await { control.unlock(profile.id, "123456") })
        openParental("123456")
        action(R.string.parental_action_lock_now)
        app.waitForText(text(R.string.parental_feedback_locked_now))
        assertEquals(false, app.await { control.settings(profile.id) }.isUnlocked)
        openKids()
        app.waitForText("Enter PIN")
        app.enterPin("123456")
        app.waitUntil { app.focused("Kids") && app.shows("Little Stars") }
        // Right to the first channel once the unlocked list has settled.
        repeat(3) {
            val settled = System.currentTimeMillis() + 800
            if (!app.focused("Little Stars")) {
                app.waitUntil { System.currentTimeMillis() > settled }
                app.press(KEYCODE_DPAD_RIGHT)
            }
        }
        app.waitUntil { app.focused("Little Stars") }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText("Press OK for full screen")
        app.waitUntil { app.provider.requests.any { it.path.endsWith("/301.ts") } }
        app.compose.runOnUiThread { control.lockNow() }
        app.waitUntil { !app.shows("Press OK for full screen") }
        assertEquals(null, app.compose.runOnUiThread { app.session?.playerController?.player?.currentMediaItem })
    }

    /** Turning off asks to confirm and the PIN; then a formerly locked category opens without a prompt. */
    @Test
    fun disable() {
        enabled(lockKids = true)
        openParental("123456")
        action(R.string.parental_action_disable)
        app.waitForText(text(R.string.parental_disable_message))
        app.waitUntil { app.focused(text(R.string.action_cancel)) }
        app.press(KEYCODE_DPAD_DOWN)
        app.waitUntil { app.focused(text(R.string.parental_disable_confirm)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitForText(text(R.string.parental_disable_pin_message))
        app.enterPin("123456")
        app.waitForText(text(R.string.parental_feedback_disabled))
        openKids()
        app.waitForText("Little Stars")
        assertTrue(!app.shows("Enter PIN"))
    }

    /** The lock manager: OK on a category stages its lock, Save asks the PIN and stores it; again, it unlocks. */
    @Test
    fun lockAndUnlockCategories() {
        val profile = enabled()
        openParental("123456")
        action(R.string.parental_action_manage)
        // First focus lands on the first row, or on the catalog while it still loads.
        val until = System.currentTimeMillis() + 5_000
        app.waitUntil { app.focused("All channels") || app.focused(text(R.string.nav_live_tv)) || System.currentTimeMillis() > until }
        app.waitForText("Kids")
        if (app.focused(text(R.string.nav_live_tv))) app.press(KEYCODE_DPAD_RIGHT)
        // Rows that attach after the first focus request get none (on a device the first key places it).
        if (!app.focused("All channels")) app.compose.onAllNodes(hasText("All channels") and hasClickAction()).onFirst().requestFocus()
        repeat(8) { if (!app.focused("Kids")) app.press(KEYCODE_DPAD_DOWN) }
        for (locks in listOf(setOf("xtream-category-3"), emptySet())) {
            app.waitUntil { app.focused("Kids") }
            app.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
            app.waitForText(text(R.string.parental_lock_save_title))
            app.enterPin("123456")
            app.waitForText(text(R.string.parental_lock_feedback_saved))
            assertEquals(locks, app.await { control.settings(profile.id) }.lockedCategories[CategoryCatalog.Live].orEmpty())
        }
    }

    /** Back out to home, rail › Live TV, down the categories to Kids and OK. */
    private fun openKids() {
        app.openLiveTv()
        repeat(6) { if (!app.focused("Kids")) app.press(KEYCODE_DPAD_DOWN) }
        app.press(KEYCODE_DPAD_CENTER)
    }

    /** Reads the recovery code shown (five groups), marks it saved and continues. */
    private fun recoveryCode(): String {
        app.waitForText(text(R.string.parental_code_title))
        val code = app.compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }
            .filter { it.matches(Regex("[0-9A-Z]{4}")) }.takeLast(5).joinToString("")
        assertEquals(20, code.length)
        app.waitUntil { app.focused(text(R.string.parental_code_saved)) }
        app.press(KEYCODE_DPAD_CENTER)
        app.waitUntil { app.focused(text(R.string.parental_continue)) }
        app.press(KEYCODE_DPAD_CENTER)
        return code
    }

    /** Starts the app with parental control on (PIN 123456), Kids locked if asked. */
    private fun enabled(lockKids: Boolean = false): ConnectionProfile {
        val profile = app.saveXtream("Home")
        app.start()
        app.home()
        assertTrue(app.await { control.enable(profile.id, "123456") } is ParentalResult.RecoveryCodeIssued)
        val kids = listOf(CategoryEntry("xtream-category-3", "Kids"))
        if (lockKids) assertEquals(ParentalResult.Success, app.await { control.setCategoryLocks(CategoryScope(profile.id, CategoryCatalog.Live), kids, true, "123456") })
        // Each change rebuilds the app for the new parental session: wait for home to take focus again.
        app.compose.waitForIdle()
        app.waitUntil { app.shows("Open Live TV") && app.compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        return profile
    }

    private fun text(id: Int) = app.context.getString(id)

    private fun pins(vararg pins: String) = pins.forEach(app::enterPin)

    /** From home: rail › Settings › Library › Parental controls, and the PIN asked before the hub opens. */
    private fun openParental(pin: String?) {
        app.openLibrarySetting(1, text(R.string.parental_title))
        app.waitForText(text(R.string.parental_verify_message))
        if (pin == null) return
        app.enterPin(pin)
        app.waitForText(text(R.string.parental_actions_header).uppercase())
        // The hub's first focus can miss rows that attach late (on a device the first key places it,
        // but keys sent to the window here skip that): then it is placed on the first action.
        val inHub = hasAnyAncestor(isDialog())
        val until = System.currentTimeMillis() + 2_000
        app.waitUntil { app.compose.onAllNodes(isFocused() and inHub).fetchSemanticsNodes().isNotEmpty() || System.currentTimeMillis() > until }
        if (app.compose.onAllNodes(isFocused() and inHub).fetchSemanticsNodes().isEmpty()) {
            app.compose.onAllNodes(hasClickAction() and inHub).onFirst().requestFocus()
        }
    }

    /** Moves down the hub's actions to [id] and OK. */
    private fun action(id: Int) {
        repeat(6) { if (!app.focused(text(id))) app.press(KEYCODE_DPAD_DOWN) }
        app.waitUntil { app.focused(text(id)) }
        app.press(KEYCODE_DPAD_CENTER)
    }
}

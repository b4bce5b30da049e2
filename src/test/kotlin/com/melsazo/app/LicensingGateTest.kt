/*
 * Checks that the licensing gate handles system Back according to its state, using Robolectric and
 * a Compose rule on a plain activity. During ResetConfirmation, Back calls the cancel callback. In
 * each closed state listed, Back is swallowed: the callback does not fire and the activity does
 * not finish. The state sits in Compose mutable state, so assigning it recomposes the same gate.
 */
package com.melsazo.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.melsazo.app.shared.license.LicensingGateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicensingGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun backOnlyCancelsAResetAndEveryOtherClosedStateConsumesIt() {
        // Counts onCancelReset calls. Only the first Back, during ResetConfirmation, may raise it
        // to 1.
        var cancels = 0
        var state by mutableStateOf<LicensingGateState>(LicensingGateState.ResetConfirmation)
        compose.setContent {
            LicensingGate(state, onRetry = {}, onActivate = {}, onCancelReset = { cancels++ }) {}
        }
        fun back() {
            // Back goes through the activity's dispatcher on the UI thread so the gate's
            // registered handling receives it. Waiting for idle lets any recomposition settle
            // before asserting.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }
        back()
        assertEquals(1, cancels)
        for (closed in listOf(
            LicensingGateState.InvalidEntitlement, LicensingGateState.NetworkRequired,
            LicensingGateState.UnauthorizedInstallation(), LicensingGateState.Resolving,
        )) {
            state = closed
            // Lets the gate recompose for the new state before Back is pressed.
            compose.waitForIdle()
            back()
            assertEquals(1, cancels)
            // If the gate did not consume Back, it would fall through to the activity's default
            // and finish it.
            assertFalse(compose.activity.isFinishing)
        }
    }
}

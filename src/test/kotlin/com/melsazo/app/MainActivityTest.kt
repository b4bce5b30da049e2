/*
 * Launches the real MainActivity on a TV-sized Robolectric configuration and checks that it opens
 * on the closed licence gate's invalid title. D-pad, Enter, Menu and Back presses must not leave
 * that title, show a retry action, finish the activity or reach the empty-connections screen.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    /**
     * Rule order 0 wraps the compose rule, so the key store rule is already in effect when the
     * activity launches.
     */
    @get:Rule(order = 0)
    val keyStore = AndroidKeyStoreRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtTheClosedLicenceGateAndNoKeyGetsPastIt() {
        val activity = compose.activity
        val title = activity.getString(R.string.lic_invalid_title)
        compose.onNodeWithText(title).assertExists()
        for (code in listOf(
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK,
        )) {
            compose.runOnUiThread {
                // Each key is sent as a down and an up event, so handlers acting on either edge
                // see it.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            compose.waitForIdle()
            compose.onNodeWithText(title).assertExists()
            // The retry label must stay absent after every key, so no key moves the gate to a
            // state that offers retry.
            compose.onNodeWithText(activity.getString(R.string.action_retry)).assertDoesNotExist()
            assertFalse(activity.isFinishing)
        }
        compose.onNodeWithText(activity.getString(R.string.conn_empty_title)).assertDoesNotExist()
    }
}

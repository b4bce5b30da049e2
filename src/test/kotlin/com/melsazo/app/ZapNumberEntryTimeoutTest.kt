/*
 * Checks that ForgeZapExplorer's number entry waits for a quiet pause before submitting. The
 * digits typed before the pause ends join into one number. The compose main clock is driven by
 * hand, so each key press and each step of time happens at a known moment. Only Submit actions are
 * collected, which lets the test see exactly when the command leaves the explorer.
 */
package com.melsazo.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ZapNumberEntryTimeoutTest {
    @get:Rule
    val compose = createComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun typedNumberIsSubmittedOnlyAfterTheQuietPause() {
        val submitted = mutableListOf<ZapCommand>()
        // Three channels, numbered 1 to 3, fill the explorer. The submitted number is not limited
        // to these rows.
        val rows = (1..3).map { LiveChannelRow(LiveChannelId("c$it"), "Channel $it", it, false) }
        compose.setContent {
            ForgeZapExplorer(
                visible = true,
                state = ZapExplorerState(ZapScope.All, rows, emptyList(), null),
                nowMillis = 0L,
                onAction = { if (it is ZapExplorerAction.Submit) submitted += it.command },
            )
        }
        // The first composition settles before the clock is frozen, so the key presses reach a
        // fully built explorer.
        compose.waitForIdle()
        // From here time moves only through advanceTimeBy, which makes the commit delay exact.
        compose.mainClock.autoAdvance = false
        compose.onRoot().performKeyInput { pressKey(Key.One) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onRoot().performKeyInput { pressKey(Key.Two) }
        // The delay is counted from the last digit. 100 ms before it runs out after Two, nothing
        // has been submitted.
        compose.mainClock.advanceTimeBy(ZapNumberEntry.CommitDelayMs - 100)
        assertEquals(emptyList<ZapCommand>(), submitted)
        // Another 200 ms passes the delay. Digits 1 and 2 arrive as a single Number(12).
        compose.mainClock.advanceTimeBy(200)
        assertEquals(listOf<ZapCommand>(ZapCommand.Number(12)), submitted)
    }
}

/*
 * Drives the pure reducers behind TV center-press and context-menu key handling, with no UI
 * involved. A center press is folded event by event into one action per step. Menu input first
 * swallows the press that opened the menu until its release arms the menu. After that, each key
 * and phase is resolved against the focused row and the row count. Each assertion pins one
 * transition, so a change to any reducer shows up as a precise mismatch.
 */
package com.melsazo.app

import com.melsazo.app.TvCenterPressAction.Click
import com.melsazo.app.TvCenterPressAction.LongClick
import com.melsazo.app.TvCenterPressAction.LongClickReleased
import com.melsazo.app.TvCenterPressAction.None
import com.melsazo.app.TvCenterPressEvent.Cancel
import com.melsazo.app.TvCenterPressEvent.Down
import com.melsazo.app.TvCenterPressEvent.LongDown
import com.melsazo.app.TvCenterPressEvent.Up
import com.melsazo.app.TvContextMenuKeyPhase.Down as PhaseDown
import com.melsazo.app.TvContextMenuKeyPhase.Up as PhaseUp
import com.melsazo.app.TvContextMenuNavigationAction.Activate
import com.melsazo.app.TvContextMenuNavigationAction.Consume
import com.melsazo.app.TvContextMenuNavigationAction.Dismiss
import com.melsazo.app.TvContextMenuNavigationAction.Focus
import com.melsazo.app.TvContextMenuNavigationAction.Ignore
import com.melsazo.app.TvContextMenuNavigationKey as Key
import org.junit.Assert.assertEquals
import org.junit.Test

/** The center-press and context-menu key state machines of TvLongPress.kt. */
class TvLongPressTest {
    /**
     * Starts from a fresh state and threads each result's state into the next call, keeping only
     * the emitted actions. The result therefore has exactly one action per event, in the same
     * order.
     */
    private fun actions(vararg events: TvCenterPressEvent): List<TvCenterPressAction> {
        var state = TvCenterPressState()
        return events.map { event -> reduceTvCenterPress(state, event).also { state = it.state }.action }
    }

    @Test
    fun centerPressClicksOrLongClicksOncePerHold() {
        assertEquals(listOf(None, Click), actions(Down, Up))
        // Auto-repeat downs and a second long signal during one hold fire nothing more, and the
        // release after a long click is no click.
        assertEquals(listOf(None, None, LongClick, None, None, LongClickReleased), actions(Down, Down, LongDown, LongDown, Down, Up))
        // An Up or LongDown with no Down before it finds no hold to act on, so both emit None.
        assertEquals(listOf(None, None), actions(Up, LongDown))
        // Cancel ends the hold, so the following Up is not treated as a click.
        assertEquals(listOf(None, None, None), actions(Down, Cancel, Up))
        // After a click the state is ready for a new hold, and a second press can still produce a
        // long click.
        assertEquals(listOf(None, Click, None, LongClick), actions(Down, Up, Down, LongDown))
    }

    @Test
    fun menuSwallowsTheOpeningPressUntilItsRelease() {
        // The Boolean in each result says whether the key was consumed. While the menu waits, the
        // origin's down and repeat events are eaten.
        val waiting = TvContextMenuInputState.AwaitingOriginRelease
        val armed = TvContextMenuInputState.Armed
        assertEquals(TvContextMenuKeyResult(waiting, true), reduceTvContextMenuInput(waiting, TvContextMenuKeyEvent.CenterDown))
        assertEquals(TvContextMenuKeyResult(waiting, true), reduceTvContextMenuInput(waiting, TvContextMenuKeyEvent.CenterRepeat))
        // Keys other than center pass through unconsumed and leave the menu waiting.
        assertEquals(TvContextMenuKeyResult(waiting, false), reduceTvContextMenuInput(waiting, TvContextMenuKeyEvent.Other))
        // Releasing the origin press arms the menu, and that release is also consumed so it cannot
        // activate a row.
        assertEquals(TvContextMenuKeyResult(armed, true), reduceTvContextMenuInput(waiting, TvContextMenuKeyEvent.CenterUp))
        // Once armed, a center down is no longer swallowed here and goes on to navigation.
        assertEquals(TvContextMenuKeyResult(armed, false), reduceTvContextMenuInput(armed, TvContextMenuKeyEvent.CenterDown))
    }

    @Test
    fun armedMenuMovesOnDownAndActsOnRelease() {
        fun resolve(key: Key, phase: TvContextMenuKeyPhase, focused: Int, count: Int = 3) =
            resolveTvContextMenuNavigation(key, phase, focused, count)
        // Down moves focus on the press phase: from row 1 it goes to row 2, and at the last row of
        // three it stays at 2 rather than wrapping.
        assertEquals(Focus(2), resolve(Key.Down, PhaseDown, 1))
        assertEquals(Focus(2), resolve(Key.Down, PhaseDown, 2))
        // Up from the first row stays at 0, the mirror of the clamp at the bottom.
        assertEquals(Focus(0), resolve(Key.Up, PhaseDown, 0))
        // Directional releases are consumed without effect, so a key never acts twice.
        assertEquals(Consume, resolve(Key.Down, PhaseUp, 1))
        // Center acts only on release. The press is consumed so nothing else reacts to it.
        assertEquals(Consume, resolve(Key.Center, PhaseDown, 1))
        // A focused index past the rows is clamped to the last row.
        assertEquals(Activate(2), resolve(Key.Center, PhaseUp, 5))
        // Back works like Center: the press is consumed and the release dismisses the menu.
        assertEquals(Consume, resolve(Key.Back, PhaseDown, 0))
        assertEquals(Dismiss, resolve(Key.Back, PhaseUp, 0))
        // Left and PlayPause are consumed in either phase, so they cannot reach the screen behind
        // the menu.
        assertEquals(Consume, resolve(Key.Left, PhaseDown, 0))
        assertEquals(Consume, resolve(Key.PlayPause, PhaseUp, 0))
        assertEquals(Ignore, resolve(Key.Other, PhaseDown, 0))
        // Without rows only Back's release dismisses.
        assertEquals(Dismiss, resolve(Key.Back, PhaseUp, 0, count = 0))
        // With zero rows a center release has nothing to activate, so it is consumed. Unknown keys
        // are still ignored.
        assertEquals(Consume, resolve(Key.Center, PhaseUp, 0, count = 0))
        assertEquals(Ignore, resolve(Key.Other, PhaseUp, 0, count = 0))
    }
}

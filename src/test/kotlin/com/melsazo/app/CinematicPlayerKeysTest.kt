/*
 * Checks cinematicReduce by feeding one remote key at a time into a fixed movie state. Each key
 * result is checked for its overlay change, its player command or both. The controls start either
 * hidden (default overlay) or visible with focus on Play/Pause.
 */
package com.melsazo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** How the cinematic player overlay turns remote keys into overlay changes and player commands. */
class CinematicPlayerKeysTest {
    /**
     * A playing movie where every listed action has a default capability except SeekForward, which
     * is Unavailable. The tests rely on that gap.
     */
    private val movie = CinematicPlayerState(
        kind = CinematicPlayerKind.Movie,
        status = CinematicPlaybackStatus.Playing,
        capabilities = mapOf(
            CinematicAction.PlayPause to CinematicCapability(),
            CinematicAction.SeekBack to CinematicCapability(),
            CinematicAction.SeekForward to CinematicCapability(CinematicAvailability.Unavailable),
            CinematicAction.Back to CinematicCapability(),
        ),
    )

    /**
     * Returns the reducer's result, which carries both the new overlay (ui) and an optional
     * command.
     */
    private fun key(ui: CinematicOverlayUi, key: CinematicKey) = cinematicReduce(movie, ui, CinematicEvent.Key(key))

    @Test
    fun keysOnTheBareVideoRevealTheControlsOrLeave() {
        // On the bare video, OK only reveals the controls with focus on Play/Pause, and sends
        // nothing to the player.
        val ok = key(CinematicOverlayUi(), CinematicKey.Ok)
        assertEquals(CinematicOverlayUi(controlsVisible = true, focusTarget = CinematicAction.PlayPause), ok.ui)
        assertNull(ok.command)
        assertEquals(CinematicAction.SeekBack, key(CinematicOverlayUi(), CinematicKey.Left).ui.focusTarget)
        // Right asks for SeekForward, which is unavailable, so focus falls back to Play/Pause.
        assertEquals(CinematicAction.PlayPause, key(CinematicOverlayUi(), CinematicKey.Right).ui.focusTarget)
        // Back with the controls hidden leaves the player through an Exit command.
        assertEquals(CinematicCommand.Exit, key(CinematicOverlayUi(), CinematicKey.Back).command)
    }

    @Test
    fun mediaKeysSeekOnlyWhereTheCapabilityAllowsAndBackHidesTheControls() {
        val controls = CinematicOverlayUi(controlsVisible = true, focusTarget = CinematicAction.PlayPause)
        // Rewind seeks because SeekBack is usable; the Seek command carries false for this
        // direction.
        assertEquals(CinematicCommand.Seek(false), key(controls, CinematicKey.Rewind).command)
        // FastForward yields no command because SeekForward is Unavailable.
        assertNull(key(controls, CinematicKey.FastForward).command)
        assertEquals(CinematicCommand.TogglePlayback, key(controls, CinematicKey.PlayPause).command)
        // With the controls shown, Back hides them instead of exiting.
        assertFalse(key(controls, CinematicKey.Back).ui.controlsVisible)
    }
}

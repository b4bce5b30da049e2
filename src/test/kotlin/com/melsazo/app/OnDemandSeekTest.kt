/*
 * Checks the on-demand player's seek logic through two plain functions. nextOnDemandSeekStep turns
 * one press into a signed step and the acceleration state for the next press.
 * routeOnDemandProgressKey decides whether a key seeks, is swallowed or passes on.
 */
package com.melsazo.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The on-demand player's seek keys: which keys seek, and how repeated presses grow the step. */
class OnDemandSeekTest {
    @Test
    fun repeatedPressesInOneDirectionGrowTheStepAndAnythingElseResetsIt() {
        var state = OnDemandSeekAcceleration()
        // press stores each returned acceleration back into state, so every call continues from
        // the previous press, as the player's own key handling would.
        fun press(direction: OnDemandSeekDirection, atMs: Long): Long {
            val step = nextOnDemandSeekStep(state, direction, atMs)
            state = step.acceleration
            return step.deltaMs
        }
        val forward = OnDemandSeekDirection.Forward
        // Presses 400 ms apart grow the step from 10 s to 30 s and then 60 s, and it stays at 60
        // s.
        assertEquals(
            listOf(10_000L, 30_000L, 60_000L, 60_000L),
            listOf(press(forward, 0), press(forward, 400), press(forward, 800), press(forward, 1_200)),
        )
        // A change of direction restarts at the first step with the sign flipped, and the press
        // after it, forward again, restarts too.
        assertEquals(-10_000L, press(OnDemandSeekDirection.Backward, 1_300))
        assertEquals(10_000L, press(forward, 1_400))
        // This press comes one millisecond more than the window after the press at 1 400, so the
        // step falls back to 10 s.
        assertEquals(10_000L, press(forward, 1_401 + OnDemandSeekAccelerationWindowMs))
    }

    @Test
    fun onlyHorizontalKeyDownsSeekAndTheirReleasesStayConsumed() {
        assertEquals(
            OnDemandProgressKeyRoute.Seek(OnDemandSeekDirection.Backward),
            routeOnDemandProgressKey(OnDemandProgressKey.Left, OnDemandProgressKeyAction.Down),
        )
        assertEquals(
            OnDemandProgressKeyRoute.ConsumeWithoutSeek,
            routeOnDemandProgressKey(OnDemandProgressKey.Right, OnDemandProgressKeyAction.Up),
        )
        assertEquals(
            OnDemandProgressKeyRoute.PassThrough,
            routeOnDemandProgressKey(OnDemandProgressKey.Up, OnDemandProgressKeyAction.Down),
        )
    }
}

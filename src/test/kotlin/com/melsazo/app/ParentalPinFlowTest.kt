/*
 * Drives the parental PIN state machine without any UI. ForgePinEntry collects keys, and
 * ForgeParentalFlow moves through steps and phases as PINs are submitted and outcomes arrive. Each
 * call returns a flow, the very same instance when the input is refused, which assertSame checks.
 * Times are passed explicitly, so the lockout checks do not depend on the clock.
 */
package com.melsazo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The PIN entry rules the parental dialogs rest on. */
class ParentalPinFlowTest {
    /**
     * Feeds each character of typed to append, starting from Empty, as key presses would.
     */
    private fun pin(typed: String) = typed.fold(ForgePinEntry.Empty) { entry, key -> entry.append(key) }

    @Test
    fun setupAsksTwiceAndShowsTheCodeUntilItIsMarkedSaved() {
        // Only digits count, and at most six of them.
        assertEquals("123456", pin("12a3456789").secret())
        var flow = ForgeParentalFlow.start(ForgeParentalFlowKind.Setup)
        // A three-digit PIN is not taken: the same flow comes back and the step is unchanged.
        assertSame(flow, flow.submitPin(pin("123"), 0L))
        flow = flow.submitPin(pin("123456"), 0L)
        assertEquals(ForgeParentalStep.ConfirmNewPin, flow.step)
        // A different confirmation returns to the new PIN.
        flow = flow.submitPin(pin("654321"), 0L)
        assertEquals(ForgeParentalStep.NewPin, flow.step)
        assertEquals(ForgeParentalError.PinMismatch, flow.error)
        // The first submit repeats the new PIN and the second confirms it, after which the flow
        // asks to enable with that PIN.
        flow = flow.submitPin(pin("123456"), 0L).submitPin(pin("123456"), 0L)
        assertEquals("123456", (flow.request() as ForgeParentalRequest.Enable).pin)
        flow = flow.onOutcome(ForgeParentalOutcome.RecoveryCode(ForgeRecoveryCode("ABCD")), 0L)
        assertTrue(flow.phase is ForgeParentalPhase.ShowCode)
        // The code cannot be finished until it is marked saved.
        assertSame(flow, flow.finishCode())
        assertEquals(ForgeParentalPhase.Done, flow.markCodeSaved(true).finishCode().phase)
    }

    @Test
    fun throttlingRefusesEntryUntilTheRetryTimeAndAWrongPinAsksAgain() {
        var flow = ForgeParentalFlow.start(ForgeParentalFlowKind.Verify).submitPin(pin("111111"), 0L)
        // The retry time is the outcome's time plus the wait: 1 000 + 30 000 = 31 000 ms. Input is
        // refused before it and accepted from it.
        flow = flow.onOutcome(ForgeParentalOutcome.Throttled(30_000L), 1_000L)
        assertEquals(ForgeParentalError.LockedOut(31_000L), flow.error)
        assertFalse(flow.acceptsInput(30_999L))
        assertSame(flow, flow.submitPin(pin("222222"), 30_999L))
        assertTrue(flow.acceptsInput(31_000L))
        flow = flow.submitPin(pin("222222"), 31_000L).onOutcome(ForgeParentalOutcome.InvalidCredential, 31_001L)
        assertEquals(ForgeParentalPhase.Input, flow.phase)
        assertEquals(ForgeParentalError.WrongPin, flow.error)
    }
}

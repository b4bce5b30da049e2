package com.melsazo.app

/**
 * Owns every credential-flow rule.
 *
 * - Entered credentials are held only in this state and are dropped on every
 *   server outcome and on mismatch.
 * - After [ForgeParentalOutcome.Throttled] the flow is locked until the
 *   server's retry time; entry is refused until then.
 */
internal class ForgeParentalFlow private constructor(
    val kind: ForgeParentalFlowKind,
    val stepIndex: Int,
    val phase: ForgeParentalPhase,
    val error: ForgeParentalError?,
    /** Bumped whenever the entered input must start empty again. */
    val inputGeneration: Int,
    // Held secrets, dropped whenever the flow is wiped.
    private val currentPin: String?,
    private val recoveryCode: String?,
    private val newPin: ForgePinEntry?,
) {
    /**
     * Throws if stepIndex is outside steps; every path keeps it in range, and NewPin exists in
     * every kind that has ConfirmNewPin.
     */
    val step: ForgeParentalStep get() = kind.steps[stepIndex]

    val stepNumber: Int get() = stepIndex + 1

    val stepCount: Int get() = kind.steps.size

    /** False while a server throttle lock is enforced — the card disables entry. */
    fun acceptsInput(nowMillis: Long): Boolean {
        if (phase != ForgeParentalPhase.Input) return false
        // Only a LockedOut error blocks entry; WrongPin, PinMismatch and the other errors still
        // accept input.
        val lock = error as? ForgeParentalError.LockedOut ?: return true
        // The lock ends exactly at untilMillis: with untilMillis 31_000, a call at 30_999 is
        // refused and one at 31_000 is accepted.
        return nowMillis >= lock.untilMillis
    }

    /** Confirmatory Disable only: the pin step exists only after an explicit tap. */
    fun confirmIntent(): ForgeParentalFlow {
        if (phase != ForgeParentalPhase.Input ||
            step != ForgeParentalStep.ConfirmIntent
        ) return this
        return advance(this)
    }

    /** A PIN step completed. Held secrets advance to the next step. */
    fun submitPin(entry: ForgePinEntry, nowMillis: Long): ForgeParentalFlow {
        // Incomplete or locked entry returns the same instance, so the step and the held secrets
        // stay as they are.
        if (!entry.isComplete || !acceptsInput(nowMillis)) return this
        return when (step) {
            ForgeParentalStep.CurrentPin -> advance(copy(currentPin = entry.secret()))
            ForgeParentalStep.NewPin -> advance(copy(newPin = entry))
            ForgeParentalStep.ConfirmNewPin -> {
                val first = newPin
                if (first != null && first.matches(entry)) {
                    advance(this)
                } else {
                    // A mismatch returns to the NewPin step with the first entry dropped, but it
                    // keeps the current PIN or recovery code so only the new PIN is typed again.
                    wiped(
                        stepIndex = kind.steps.indexOf(ForgeParentalStep.NewPin),
                        error = ForgeParentalError.PinMismatch,
                    ).copy(currentPin = currentPin, recoveryCode = recoveryCode)
                }
            }
            else -> this
        }
    }

    /** A 20-character recovery code was entered. */
    fun submitRecoveryCode(
        code: String,
        nowMillis: Long,
    ): ForgeParentalFlow {
        // Only the length is checked here; any format check belongs to the server.
        if (step != ForgeParentalStep.RecoveryCode ||
            code.length != 20 ||
            !acceptsInput(nowMillis)
        ) {
            return this
        }
        return advance(copy(recoveryCode = code))
    }

    /** Back: previous step, or null when there is none (caller closes the sheet). */
    fun back(): ForgeParentalFlow? {
        // Outside Input, back is ignored and returns this rather than null, so a submit or code
        // screen cannot be closed this way.
        if (phase != ForgeParentalPhase.Input) return this
        if (stepIndex == 0) return null
        val previous = stepIndex - 1
        return copy(
            stepIndex = previous,
            error = null,
            clearInput = true,
            // Going back to the first entry drops it so it is typed again.
            newPin = if (kind.steps[previous] != ForgeParentalStep.NewPin) newPin else null,
        )
    }

    // region Submission

    /** Non-null while [ForgeParentalPhase.Submitting]. */
    fun request(): ForgeParentalRequest? =
        if (phase != ForgeParentalPhase.Submitting) {
            null
        } else {
            // This can still be null if the secrets the kind needs are not held.
            buildRequest()
        }

    private fun buildRequest(): ForgeParentalRequest? =
        when (kind) {
            ForgeParentalFlowKind.Setup -> newPin?.let { ForgeParentalRequest.Enable(it.secret()) }
            ForgeParentalFlowKind.ChangePin ->
                if (currentPin != null && newPin != null) {
                    ForgeParentalRequest.ChangePin(currentPin, newPin.secret())
                } else {
                    null
                }
            ForgeParentalFlowKind.Recover ->
                if (recoveryCode != null && newPin != null) {
                    ForgeParentalRequest.Recover(recoveryCode, newPin.secret())
                } else {
                    null
                }
            ForgeParentalFlowKind.RotateCode ->
                currentPin?.let { ForgeParentalRequest.RotateCode(it) }
            ForgeParentalFlowKind.Disable -> currentPin?.let { ForgeParentalRequest.Disable(it) }
            ForgeParentalFlowKind.Verify -> currentPin?.let { ForgeParentalRequest.Verify(it) }
        }

    /**
     * Folds the server result into a new flow: credentials wiped on every
     * outcome, success closes or transitions to [ForgeParentalPhase.ShowCode].
     */
    fun onOutcome(
        outcome: ForgeParentalOutcome,
        nowMillis: Long,
    ): ForgeParentalFlow {
        // A result arriving outside Submitting, such as a late or duplicate one, is ignored.
        if (phase != ForgeParentalPhase.Submitting) return this
        // Setup has no credential step, so -1 becomes 0, which is NewPin, and a WrongPin error
        // shows there.
        val credentialStep =
            kind.steps.indexOfFirst {
                it == ForgeParentalStep.CurrentPin || it == ForgeParentalStep.RecoveryCode
            }.coerceAtLeast(0)
        // This skips ConfirmIntent, so Disable (index 1) re-asks the PIN without re-asking intent.
        val firstStep =
            kind.steps.indexOfFirst { it != ForgeParentalStep.ConfirmIntent }.coerceAtLeast(0)
        return when (outcome) {
            is ForgeParentalOutcome.RecoveryCode ->
                if (kind.expectsCode) {
                    // The code is carried only inside ShowCode; every held credential is already
                    // dropped.
                    wiped(stepIndex = stepIndex).copy(
                        phase = ForgeParentalPhase.ShowCode(outcome.code),
                    )
                } else {
                    // A stray code for this kind is treated as success and never rendered.
                    wiped(stepIndex = stepIndex)
                        .copy(phase = ForgeParentalPhase.Done)
                }
            is ForgeParentalOutcome.Success ->
                if (kind.expectsCode) {
                    // Kinds that expect a code must receive it above;
                    // success without it is not confirmed.
                    wiped(stepIndex = stepIndex).copy(
                        phase = ForgeParentalPhase.Failed(ForgeParentalFailure.NotConfirmed),
                    )
                } else {
                    wiped(stepIndex = stepIndex).copy(phase = ForgeParentalPhase.Done)
                }
            ForgeParentalOutcome.InvalidCredential -> wiped(
                stepIndex = credentialStep,
                error =
                    if (kind.steps[credentialStep] ==
                        ForgeParentalStep.RecoveryCode
                    ) {
                        ForgeParentalError.WrongRecoveryCode
                    } else {
                        ForgeParentalError.WrongPin
                    },
            )
            is ForgeParentalOutcome.Throttled ->
                wiped(
                    stepIndex = credentialStep,
                    error = ForgeParentalError.LockedOut(nowMillis + outcome.retryAfterMillis.coerceAtLeast(0L)),
                )
            ForgeParentalOutcome.InvalidInput -> wiped(firstStep, ForgeParentalError.InvalidPin)
            ForgeParentalOutcome.NotAllowed ->
                wiped(stepIndex = stepIndex)
                    .copy(phase = ForgeParentalPhase.Failed(ForgeParentalFailure.NotAllowed))
            ForgeParentalOutcome.SecurityUnavailable ->
                wiped(stepIndex = stepIndex)
                    .copy(phase = ForgeParentalPhase.Failed(ForgeParentalFailure.SecurityUnavailable))
        }
    }

    // endregion

    // region Acknowledgement screen

    fun markCodeSaved(saved: Boolean): ForgeParentalFlow {
        // Ignored unless the code screen is showing.
        val shown = phase as? ForgeParentalPhase.ShowCode ?: return this
        return copy(phase = ForgeParentalPhase.ShowCode(shown.code, saved))
    }

    val canFinishCode: Boolean
        get() {
            val shown = phase as? ForgeParentalPhase.ShowCode
            return shown != null && shown.saved
        }

    fun isSubmitting(): Boolean = phase == ForgeParentalPhase.Submitting

    fun finishCode(): ForgeParentalFlow {
        val shown = phase as? ForgeParentalPhase.ShowCode ?: return this
        // Done is reachable from ShowCode only after the user confirms the code was saved.
        if (!shown.saved) return this
        return copy(phase = ForgeParentalPhase.Done)
    }

    // endregion

    private fun advance(base: ForgeParentalFlow): ForgeParentalFlow =
        if (base.stepIndex + 1 < kind.steps.size) {
            // Moving to a new step bumps inputGeneration so the entry field starts empty.
            base.copy(stepIndex = base.stepIndex + 1, error = null, clearInput = true)
        } else {
            // Reaching Submitting keeps inputGeneration and the held secrets, because request()
            // needs them.
            base.copy(phase = ForgeParentalPhase.Submitting, error = null)
        }

    // region Copy helpers

    /** Drops every held secret and returns to input. */
    private fun wiped(
        stepIndex: Int,
        error: ForgeParentalError? = null,
    ): ForgeParentalFlow =
        copy(
            stepIndex = stepIndex,
            phase = ForgeParentalPhase.Input,
            error = error,
            clearInput = true,
            currentPin = null,
            recoveryCode = null,
            newPin = null,
        )

    /**
     * clearInput defaults to false, so inputGeneration changes only when a caller asks for it.
     */
    private fun copy(
        stepIndex: Int = this.stepIndex,
        phase: ForgeParentalPhase = this.phase,
        error: ForgeParentalError? = this.error,
        clearInput: Boolean = false,
        currentPin: String? = this.currentPin,
        recoveryCode: String? = this.recoveryCode,
        newPin: ForgePinEntry? = this.newPin,
    ): ForgeParentalFlow =
        ForgeParentalFlow(
            kind = kind,
            stepIndex = stepIndex,
            phase = phase,
            error = error,
            inputGeneration = if (clearInput) inputGeneration + 1 else inputGeneration,
            currentPin = currentPin,
            recoveryCode = recoveryCode,
            newPin = newPin,
        )

    // endregion

    override fun toString(): String = "ForgeParentalFlow(kind=$kind, step=$step, phase=${phase::class.simpleName}, error=$error)"

    internal companion object {
        fun start(kind: ForgeParentalFlowKind): ForgeParentalFlow =
            ForgeParentalFlow(
                kind = kind,
                stepIndex = 0,
                phase = ForgeParentalPhase.Input,
                error = null,
                inputGeneration = 0,
                currentPin = null,
                recoveryCode = null,
                newPin = null,
            )
    }
}

/*
 * Adapts a ParentalControl into a ForgeParentalGateway and holds the pure helpers behind the
 * parental-controls screens. Gateway calls that change state turn each ParentalResult into a
 * ForgeParentalOutcome through forgeParentalOutcome. Raw recovery-code text is normalized once by
 * forgeRecoveryCodeInput, and the grouping, line, display, slot and continue helpers all build on
 * that result. ParentalSettings become a ForgeParentalHomeState, and the tone, glyph and action
 * list are each derived from that state. execute sends a ForgeParentalRequest to the matching
 * gateway call.
 */
package com.melsazo.app

import android.view.KeyEvent
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalResult
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalStatus
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryScope

internal const val ForgePinLength = 6

/**
 * Twenty characters make five groups of four, and the slot grid relies on that exact split.
 */
internal const val ForgeRecoveryCodeLength = 20

/**
 * Each call delegates to control with the same arguments. settings and lockNow return control's
 * values directly, while every other call is mapped to a ForgeParentalOutcome.
 */
internal fun forgeParentalGateway(control: ParentalControl): ForgeParentalGateway = object : ForgeParentalGateway {
    override suspend fun settings(connectionId: ConnectionId) = control.settings(connectionId)
    override suspend fun enable(connectionId: ConnectionId, pin: String) =
        forgeParentalOutcome(control.enable(connectionId, pin))
    override suspend fun unlock(connectionId: ConnectionId, pin: String) =
        forgeParentalOutcome(control.unlock(connectionId, pin))
    override suspend fun changePin(
        connectionId: ConnectionId,
        currentPin: String,
        newPin: String,
    ) = forgeParentalOutcome(control.changePin(connectionId, currentPin, newPin))
    override suspend fun recover(
        connectionId: ConnectionId,
        recoveryCode: String,
        newPin: String,
    ) = forgeParentalOutcome(control.recover(connectionId, recoveryCode, newPin))
    override suspend fun rotateRecoveryCode(connectionId: ConnectionId, pin: String) =
        forgeParentalOutcome(control.rotateRecoveryCode(connectionId, pin))
    override suspend fun disable(connectionId: ConnectionId, pin: String) =
        forgeParentalOutcome(control.disable(connectionId, pin))
    override suspend fun setCategoryLocks(
        scope: CategoryScope,
        categories: Collection<CategoryEntry>,
        locked: Boolean,
        pin: String,
    ) = forgeParentalOutcome(control.setCategoryLocks(scope, categories, locked, pin))
    override fun lockNow() = control.lockNow()
}

/**
 * Throttled keeps its retryAfterMillis. For RecoveryCodeIssued, useCode is given an identity
 * block, so whatever it passes in is wrapped as the ForgeRecoveryCode.
 */
internal fun forgeParentalOutcome(result: ParentalResult): ForgeParentalOutcome = when (result) {
    ParentalResult.Success -> ForgeParentalOutcome.Success
    ParentalResult.InvalidInput -> ForgeParentalOutcome.InvalidInput
    ParentalResult.InvalidCredential -> ForgeParentalOutcome.InvalidCredential
    ParentalResult.NotAllowed -> ForgeParentalOutcome.NotAllowed
    ParentalResult.SecurityUnavailable -> ForgeParentalOutcome.SecurityUnavailable
    is ParentalResult.Throttled -> ForgeParentalOutcome.Throttled(result.retryAfterMillis)
    is ParentalResult.RecoveryCodeIssued ->
        ForgeParentalOutcome.RecoveryCode(ForgeRecoveryCode(result.useCode { it }))
}

/**
 * Issuing a recovery code counts as authenticated along with Success; every other outcome,
 * Throttled included, is false.
 */
internal val ForgeParentalOutcome.authenticated: Boolean
    get() = this == ForgeParentalOutcome.Success || this is ForgeParentalOutcome.RecoveryCode

/**
 * Top-row and numpad digit codes are each consecutive, so the offset from the zero key is the
 * digit: KEYCODE_7 minus KEYCODE_0 is 7, giving '7'. Any other key gives null.
 */
internal fun forgePinDigitForKeyCode(keyCode: Int): Char? = when (keyCode) {
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ('0' + (keyCode - KeyEvent.KEYCODE_0))
    in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> ('0' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0))
    else -> null
}

/**
 * Rounds up to whole seconds, so a partial second still shows as one. For example, 1500 ms left
 * gives (1500+999)/1000 = 2, 1000 ms gives 1, and zero or a past deadline gives 0.
 */
internal fun forgeLockoutRemainingSeconds(untilMillis: Long, nowMillis: Long): Long =
    (untilMillis - nowMillis).takeIf { it > 0 }?.let { (it + 999) / 1000 } ?: 0L

/**
 * Keeps only ASCII letters and digits, drops separators and spaces, uppercases, then caps at 20,
 * so "ab12-cd" becomes "AB12CD".
 */
internal fun forgeRecoveryCodeInput(raw: String): String =
    raw.filter { character ->
        character in '0'..'9' || character in 'A'..'Z' || character in 'a'..'z'
    }.uppercase().take(ForgeRecoveryCodeLength)

/**
 * Splits into groups of four after normalizing, and the last group is shorter while the code is
 * incomplete: "ABCDEF" gives ["ABCD", "EF"].
 */
internal fun forgeRecoveryCodeGroups(code: String): List<String> =
    forgeRecoveryCodeInput(code).chunked(4)

internal const val ForgeRecoveryCodeSingleLineMinWidthDp = 660

/**
 * At 660 dp or more every group goes on one line. Below that, groups go in rows of three, so a
 * full code of five groups becomes a row of 3 and a row of 2.
 */
internal fun forgeRecoveryCodeLines(code: String, availableWidthDp: Int): List<List<String>> {
    val groups = forgeRecoveryCodeGroups(code)
    return if (availableWidthDp >= ForgeRecoveryCodeSingleLineMinWidthDp) {
        listOf(groups)
    } else {
        groups.chunked(3)
    }
}

/**
 * A full code shows as five dash-joined groups; a partial one shows only the groups it has, with
 * no trailing dash.
 */
internal fun forgeRecoveryCodeDisplay(raw: String): String =
    forgeRecoveryCodeGroups(raw).joinToString(separator = "-")

// Fixed grid of groups of four characters; positions not yet entered are null.
internal fun forgeRecoveryCodeSlots(raw: String): List<List<Char?>> {
    // Input is capped at 20, so the grid is always 5 by 4, and getOrNull fills positions past the
    // typed length with null.
    val input = forgeRecoveryCodeInput(raw)
    return List(ForgeRecoveryCodeLength / 4) { group ->
        List(4) { offset -> input.getOrNull(group * 4 + offset) }
    }
}

/**
 * Counts only the normalized characters, so dashes or spaces in raw never make a short code pass.
 */
internal fun forgeRecoveryCodeCanContinue(raw: String, acceptsInput: Boolean): Boolean =
    acceptsInput && forgeRecoveryCodeInput(raw).length == ForgeRecoveryCodeLength

/**
 * Null settings mean they have not arrived yet, so the state is Loading. Only Enabled is split
 * further, by isUnlocked.
 */
internal fun forgeParentalHomeState(settings: ParentalSettings?): ForgeParentalHomeState = when (settings?.status) {
    null -> ForgeParentalHomeState.Loading
    ParentalStatus.Unconfigured -> ForgeParentalHomeState.Unconfigured
    ParentalStatus.Disabled -> ForgeParentalHomeState.Disabled
    ParentalStatus.Enabled ->
        if (settings.isUnlocked) ForgeParentalHomeState.EnabledUnlocked else ForgeParentalHomeState.EnabledLocked
    ParentalStatus.Unavailable -> ForgeParentalHomeState.Unavailable
}

/**
 * Loading, Unconfigured and Disabled all share Grey, so this alone cannot tell them apart.
 */
internal fun forgeParentalTone(state: ForgeParentalHomeState): ForgeParentalTone = when (state) {
    ForgeParentalHomeState.EnabledLocked -> ForgeParentalTone.Gold
    ForgeParentalHomeState.EnabledUnlocked -> ForgeParentalTone.Green
    ForgeParentalHomeState.Unavailable -> ForgeParentalTone.Coral
    ForgeParentalHomeState.Loading,
    ForgeParentalHomeState.Unconfigured,
    ForgeParentalHomeState.Disabled,
    -> ForgeParentalTone.Grey
}

/**
 * Uses the same grouping as the tone: filled square when locked, hollow square when unlocked,
 * triangle when unavailable, circle otherwise.
 */
internal fun forgeParentalHomeGlyph(state: ForgeParentalHomeState): String = when (state) {
    ForgeParentalHomeState.EnabledUnlocked -> "□"
    ForgeParentalHomeState.EnabledLocked -> "■"
    ForgeParentalHomeState.Unavailable -> "▲"
    ForgeParentalHomeState.Loading,
    ForgeParentalHomeState.Unconfigured,
    ForgeParentalHomeState.Disabled,
    -> "○"
}

/**
 * Loading offers no actions. LockNow appears only when enabled and unlocked, placed second.
 * Otherwise the two enabled lists match in content and order.
 */
internal fun forgeParentalHomeActions(state: ForgeParentalHomeState): List<ForgeParentalHomeAction> = when (state) {
    ForgeParentalHomeState.Loading -> emptyList()
    ForgeParentalHomeState.Unconfigured,
    ForgeParentalHomeState.Disabled,
    -> listOf(ForgeParentalHomeAction.Enable)
    ForgeParentalHomeState.EnabledLocked -> listOf(
        ForgeParentalHomeAction.ManageCategories,
        ForgeParentalHomeAction.ChangePin,
        ForgeParentalHomeAction.RecoveryCode,
        ForgeParentalHomeAction.ForgotPin,
        ForgeParentalHomeAction.Disable,
    )
    ForgeParentalHomeState.EnabledUnlocked -> listOf(
        ForgeParentalHomeAction.ManageCategories,
        ForgeParentalHomeAction.LockNow,
        ForgeParentalHomeAction.ChangePin,
        ForgeParentalHomeAction.RecoveryCode,
        ForgeParentalHomeAction.ForgotPin,
        ForgeParentalHomeAction.Disable,
    )
    ForgeParentalHomeState.Unavailable -> listOf(ForgeParentalHomeAction.Retry)
}

/**
 * Only Disable is marked destructive.
 */
internal val ForgeParentalHomeAction.destructive: Boolean
    get() = this == ForgeParentalHomeAction.Disable

/**
 * Verify runs the verify lambda on the PIN, which by default calls unlock on this gateway with the
 * same connectionId. Callers can supply another check without changing the other branches.
 */
internal suspend fun ForgeParentalGateway.execute(
    connectionId: ConnectionId,
    request: ForgeParentalRequest,
    verify: suspend (String) -> ForgeParentalOutcome = { pin -> unlock(connectionId, pin) },
): ForgeParentalOutcome = when (request) {
    is ForgeParentalRequest.Enable -> enable(connectionId, request.pin)
    is ForgeParentalRequest.ChangePin -> changePin(connectionId, request.currentPin, request.newPin)
    is ForgeParentalRequest.Recover -> recover(connectionId, request.recoveryCode, request.newPin)
    is ForgeParentalRequest.RotateCode -> rotateRecoveryCode(connectionId, request.pin)
    is ForgeParentalRequest.Disable -> disable(connectionId, request.pin)
    is ForgeParentalRequest.Verify -> verify(request.pin)
}

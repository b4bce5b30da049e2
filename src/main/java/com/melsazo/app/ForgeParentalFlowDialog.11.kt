package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.util.Locale

/**
 * Composable only because stringResource needs a composition; returns title first, message second.
 */
@Composable
private fun ParentalEyebrow(connectionName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(R.string.parental_eyebrow).uppercase(Locale.ROOT),
            maxLines = 1,
            style = ForgeCinematicType.eyebrow
        )
        Text(connectionName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.caption)
        // With spacedBy(2.dp) this leaves 6dp below the caption: 2dp spacing plus the 4dp spacer.
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun flowTexts(
    flow: ForgeParentalFlow,
    title: String?,
    message: String?
): Pair<String, String> {
    // Phase is checked before step, so ShowCode and Failed texts win over any step text and ignore
    // the caller's title and message, even in a Verify flow.
    val phase = flow.phase
    if (phase is ForgeParentalPhase.ShowCode) {
        return stringResource(R.string.parental_code_title) to
            stringResource(R.string.parental_code_message)
    }
    if (phase is ForgeParentalPhase.Failed) {
        val failure = phase.failure
        return stringResource(R.string.parental_failed_title) to stringResource(
            when (failure) {
                ForgeParentalFailure.SecurityUnavailable -> R.string.parental_failure_unavailable
                ForgeParentalFailure.NotAllowed -> R.string.parental_failure_not_allowed
                ForgeParentalFailure.NotConfirmed -> R.string.parental_failure_not_confirmed
            }
        )
    }

    val (titleRes, messageRes) = when (flow.step) {
        ForgeParentalStep.CurrentPin -> when (flow.kind) {
            ForgeParentalFlowKind.RotateCode ->
                R.string.parental_rotate_title to R.string.parental_rotate_message
            ForgeParentalFlowKind.ChangePin ->
                R.string.parental_current_pin_title to R.string.parental_change_pin_message
            ForgeParentalFlowKind.Disable ->
                R.string.parental_disable_pin_title to R.string.parental_disable_pin_message
            else -> R.string.parental_verify_title to R.string.parental_verify_message
        }
        ForgeParentalStep.NewPin -> if (flow.kind == ForgeParentalFlowKind.Setup) {
            R.string.parental_setup_pin_title to R.string.parental_setup_pin_message
        } else {
            R.string.parental_new_pin_title to R.string.parental_new_pin_message
        }
        ForgeParentalStep.ConfirmNewPin ->
            R.string.parental_confirm_pin_title to R.string.parental_confirm_pin_message
        ForgeParentalStep.ConfirmIntent ->
            R.string.parental_disable_title to R.string.parental_disable_message
        ForgeParentalStep.RecoveryCode ->
            R.string.parental_recovery_title to R.string.parental_recovery_message
    }
    // Caller-supplied title and message only override the defaults in a Verify flow.
    val resolvedTitle = if (flow.kind == ForgeParentalFlowKind.Verify) {
        // Only null falls back; an empty title is shown as given.
        title ?: stringResource(titleRes)
    } else {
        stringResource(titleRes)
    }
    val resolvedMessage = if (flow.kind == ForgeParentalFlowKind.Verify) {
        message ?: stringResource(messageRes)
    } else {
        stringResource(messageRes)
    }
    return resolvedTitle to resolvedMessage
}

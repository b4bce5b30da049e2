package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal data class ForgeParentalLayout(
    val singleColumn: Boolean,
    val verticalPadding: Dp,
    val screenSpacing: Dp,
    val controlHeight: Dp,
)

@Composable
internal fun rememberForgeParentalLayout(): ForgeParentalLayout {
    val configuration = LocalConfiguration.current
    /**
     * Single column on short screens (540dp tall or less) or whenever the screen is taller than it
     * is wide.
     */
    val singleColumn = configuration.screenHeightDp <= 540 ||
        configuration.screenWidthDp < configuration.screenHeightDp
    /**
     * Keyed only on singleColumn, so the layout is rebuilt only when the mode flips, not on every
     * configuration change.
     */
    return remember(singleColumn) {
        ForgeParentalLayout(
            singleColumn = singleColumn,
            verticalPadding = if (singleColumn) ForgeCinematicSpacing.s16 else ForgeCinematicSpacing.s32,
            screenSpacing = if (singleColumn) ForgeCinematicSpacing.s12 else ForgeCinematicSpacing.s24,
            controlHeight = if (singleColumn) ForgeCinematicRecipe.buttonHeight else 56.dp,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecoveryCodeEntryScreen(
    connectionName: String,
    title: String,
    message: String,
    flow: ForgeParentalFlow,
    now: Long,
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = ForgeCinematicColors
    val enterFocusRequester = remember { FocusRequester() }
    // Keyed on inputGeneration, so focus returns to the field each time the flow starts a new
    // input round. Any exception from the focus request is dropped so it cannot fail the effect.
    LaunchedEffect(flow.inputGeneration) {
        runCatching {
            enterFocusRequester.requestFocusAfterComposition()
        }
    }
    val acceptsInput = flow.acceptsInput(now)
    val canSubmit = forgeRecoveryCodeCanContinue(value, acceptsInput)
    val ime = WindowInsets.isImeVisible
    val scrollState = rememberScrollState()
    // With the keyboard up, spacing drops to 6dp and the eyebrow, step caption and larger title
    // size are dropped to save height.
    val spacing = if (ime) 6.dp else ForgeCinematicSpacing.s12

    // imePadding comes before verticalScroll, so the scrollable area ends above the keyboard.
    Column(
        modifier = Modifier.fillMaxWidth().imePadding().verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        if (!ime) {
            ParentalEyebrow(connectionName)
        }
        Text(title, style = ForgeCinematicType.headline.copy(
            fontSize = if (ime) 24.sp else 30.sp,
            lineHeight = if (ime) 28.sp else 34.sp,
        ), maxLines = 2)
        Text(message, style = ForgeCinematicType.body)
        // The step caption appears only when the flow has more than one step.
        if (flow.stepCount > 1 && !ime) {
            Text(
                text = stringResource(R.string.parental_step, flow.stepNumber, flow.stepCount),
                style = ForgeCinematicType.caption,
            )
        }
        ForgeParentalRecoveryCodeField(
            value = value,
            onValueChange = onValueChange,
            onSubmit = { if (canSubmit) onSubmit() },
            enabled = acceptsInput,
            modifier = Modifier.fillMaxWidth(),
            isError = flow.error == ForgeParentalError.WrongRecoveryCode,
            focusRequester = enterFocusRequester,
        )

        // Held as a lambda so it can be placed in either order below.
        val meter = @Composable {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.parental_recovery_count, forgeRecoveryCodeInput(value).length, 20),
                    modifier = Modifier.weight(1f),
                    style = ForgeCinematicType.label.copy(color = if (canSubmit) colors.success else colors.text2),
                    maxLines = 1,
                )
                Text(
                    text = stringResource(if (canSubmit) R.string.parental_recovery_hint_ready else R.string.parental_recovery_hint_incomplete),
                    style = ForgeCinematicType.caption.copy(color = colors.text2),
                    maxLines = 2
                )
            }
        }

        val flowActions = @Composable {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeCinematicSecondaryButton(stringResource(R.string.action_cancel), onCancel, Modifier.weight(1f))
                ForgeCinematicPrimaryButton(stringResource(R.string.parental_continue), onSubmit, Modifier.weight(1f), enabled = canSubmit)
            }
        }

        // With the keyboard shown, status and actions come before the meter.
        if (ime) {
            FlowStatusLine(flow, now)
            flowActions()
            meter()
        } else {
            meter()
            FlowStatusLine(flow, now)
            flowActions()
        }
    }
}

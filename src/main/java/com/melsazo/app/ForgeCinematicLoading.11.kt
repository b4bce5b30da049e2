package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

// Lays out the glyph, title, message and action buttons for a load state.
@Composable
internal fun ForgeLoadStatePanel(
    state: ForgeLoadState,
    modifier: Modifier = Modifier,
    canRetry: Boolean = true,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    emptyTitle: String? = null,
    emptyMessage: String? = null,
    title: String? = null,
    message: String? = null,
    retryOnEmpty: Boolean = false,
) {
    val actions =
        forgeLoadActions(
            state = state,
            canRetry = canRetry,
            canGoBack = onBack != null,
            canCancel = onCancel != null,
            retryOnEmpty = retryOnEmpty,
        )
    val focusTarget = forgeInitialFocus(actions)
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(state, focusTarget) {
        // With no focus target there is no button to focus. The effect restarts whenever the state
        // or the target changes, so focus is requested again after each transition.
        if (focusTarget == null) return@LaunchedEffect
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos {}
        // requestFocus throws if the requester is not attached to a node. Failure is ignored so a
        // missing attachment leaves focus where it was instead of crashing.
        runCatching { focusRequester.requestFocus() }
    }
    // Error takes copy from its kind and Cancelled has fixed copy. Every other state, Loading
    // included, gets the empty copy, which the caller can override.
    val stateCopy =
        when (state) {
            is ForgeLoadState.Error -> stringResource(state.kind.title) to stringResource(state.kind.message)
            ForgeLoadState.Cancelled ->
                stringResource(R.string.loading_cancelled_title) to stringResource(R.string.loading_cancelled_message)
            else ->
                (
                    emptyTitle ?: stringResource(R.string.loading_empty_title)
                ) to
                    (
                        emptyMessage ?: stringResource(R.string.loading_empty_message)
                    )
        }
    // An explicit title or message wins over the state copy, even for Error and Cancelled.
    val resolvedTitle = title ?: stateCopy.first
    val resolvedMessage = message ?: stateCopy.second
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 560.dp)
                    .padding(horizontal = ForgeCinematicSpacing.safeHorizontal)
                    .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (state) {
                is ForgeLoadState.Error -> SignalLostGlyph(Modifier.size(64.dp, 28.dp))
                else -> EmptyGlyph(Modifier.size(64.dp, 28.dp))
            }
            Spacer(Modifier.height(18.dp))
            Text(
                resolvedTitle,
                style = ForgeCinematicType.headline,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                resolvedMessage,
                style = ForgeCinematicType.body,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer sits inside the check so a panel without actions has no trailing gap.
            if (actions.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the action equal to focusTarget gets the requester, so one requester is
                    // attached to at most one button.
                    actions.forEach { action ->
                        val actionModifier =
                            if (action == focusTarget) Modifier.focusRequester(focusRequester) else Modifier
                        when (action) {
                            ForgeLoadAction.Retry ->
                                ForgeCinematicPrimaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = onRetry,
                                )
                            ForgeLoadAction.Back ->
                                ForgeCinematicSecondaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = { onBack?.invoke() },
                                )
                            ForgeLoadAction.Cancel ->
                                ForgeCinematicSecondaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = { onCancel?.invoke() },
                                )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compatibility names that delegate to the panel, background and progress composables.
 */
@Composable
internal fun ForgeCinematicLoading(
    state: ForgeLoadState,
    phase: ForgeBootPhase?,
    modifier: Modifier = Modifier,
    isExit: Boolean = false,
) {
    ForgeCinematicBackground(state, phase, modifier, isExit = isExit)
}

@Composable
internal fun ForgeUnsettledFoundation(modifier: Modifier = Modifier) {
    // Always shows the Loading background at zero sequence progress.
    ForgeCinematicBackground(ForgeLoadState.Loading, sequenceProgress = 0f, modifier = modifier)
}

@Composable
internal fun ForgeProgressiveLoading(
    state: ForgeLoadState,
    phase: ForgeBootPhase?,
    modifier: Modifier = Modifier,
) {
    ForgeCinematicProgress(state, phase, modifier)
}

@Composable
internal fun ForgeStateProgress(
    phase: ForgeBootPhase?,
    state: ForgeLoadState,
    modifier: Modifier = Modifier,
) {
    // Same delegate as ForgeProgressiveLoading; only the parameter order differs.
    ForgeCinematicProgress(state, phase, modifier)
}

@Composable
internal fun ForgeStateForeground(
    state: ForgeLoadState,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    retryOnEmpty: Boolean = false,
) {
    // Retry stays enabled by default and no custom copy is passed, so the state's own strings are
    // shown.
    ForgeLoadStatePanel(
        state,
        modifier,
        onRetry = onRetry,
        onBack = onBack,
        onCancel = onCancel,
        retryOnEmpty = retryOnEmpty,
    )

}

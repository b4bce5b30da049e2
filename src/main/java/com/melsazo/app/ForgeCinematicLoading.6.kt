package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Without onCancel, the screen shows stage progress only.
 */
@Composable
fun ForgeProviderPreparationScreen(
    preparation: ForgeProviderPreparation,
    modifier: Modifier = Modifier,
    connectionLabel: String? = null,
    onCancel: (() -> Unit)? = null
) {
    // The normalised stage list and the overall progress are both derived
    // from the raw stages and recomputed only when the stages change.
    val normalizedStages = remember(preparation.stages) {
        forgeNormalizeStages(preparation.stages)
    }
    val overallProgress = remember(preparation.stages) {
        forgeOverallProgress(preparation.stages)
    }

    // Cancel focus: when a cancel action is available, the on-screen Cancel
    // button is focused on mount. We wait one frame via `withFrameNanos` so
    // the button can attach, then `runCatching` the focus request because a
    // detached requester throws.
    val cancelButtonRequester = remember { FocusRequester() }
    // The button needs both a preparation that allows cancelling and a handler; either one alone
    // leaves it hidden and focus untouched.
    val showCancelButton = preparation.canCancel && onCancel != null

    // Keyed on showCancelButton, so focus is requested again each time the button reappears, and a
    // pending request is dropped when it goes away.
    LaunchedEffect(showCancelButton) {
        if (showCancelButton) {
            withFrameNanos { /* let the button attach */ }
            runCatching { cancelButtonRequester.requestFocus() }
        }
    }

    ForgeCinematicBrandStage(modifier) {
        forgeProviderStageContent(
            normalizedStages = normalizedStages,
            overallProgress = overallProgress,
            connectionLabel = connectionLabel,
            showCancelButton = showCancelButton,
            cancelButtonRequester = cancelButtonRequester,
            onCancel = onCancel
        )
    }
}

/*
 * Each function is a stateless wrapper that forwards its arguments to ForgeCinematicBackground or
 * ForgeCinematicProgress. Callers can use any of these names and get the target's output, though
 * ForgeStateProgress takes phase before state.
 */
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
    // isExit is passed by name, but the first three arguments are passed by position, so the
    // target must keep state, phase and modifier as its leading parameters in that order.
    ForgeCinematicBackground(state, phase, modifier, isExit = isExit)
}

@Composable
internal fun ForgeUnsettledFoundation(modifier: Modifier = Modifier) {
    // No phase is passed, and the state is always Loading with sequenceProgress set to 0f. Callers
    // can only change the modifier.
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
    // The arguments are reordered here, so the same values give the same output as
    // ForgeProgressiveLoading.
    ForgeCinematicProgress(state, phase, modifier)
}

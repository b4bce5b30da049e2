/*
 * Picks a compact or roomy layout for the parental screens from the current screen size in dp and
 * bundles the matching padding, spacing and control height into one value that composables read.
 */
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

/**
 * Holds the chosen column mode with the dimensions that go with it, so callers never mix compact
 * and roomy values.
 */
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
     * A 960x540 screen is single-column because its height equals 540, and any portrait screen is
     * too; 1920x1080 gets two columns.
     */
    val singleColumn = configuration.screenHeightDp <= 540 ||
        configuration.screenWidthDp < configuration.screenHeightDp
    /**
     * Keyed only on the mode, so the same instance is reused across configuration changes that
     * leave the mode unchanged.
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

package com.melsazo.app

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * With 36.dp horizontal padding on each side, this leaves 808.dp for panel content.
 */
private val PanelWidth = 880.dp

/**
 * Cinematic Compose [Dialog] host. Dim scrim, dark theme, non-dismissable so route
 * flows never collapse on Back. Capture is blocked per [LocalForgeParentalSecurePolicy].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParentalDialogWindow(
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Read here in the caller's composition because DialogProperties is built before the dialog
    // content exists.
    val secure = LocalForgeParentalSecurePolicy.current
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            securePolicy = secure,
        ),
    ) {
        // Remote Back runs the same flow back navigation as the in-panel chevron, since
        // [dismissOnBackPress] is off.
        BackHandler(onBack = onBack)
        val currentView = LocalView.current
        // The Compose dialog's content view is parented by a DialogWindowProvider; if the cast
        // fails, window is null and the soft-input mode is left unchanged.
        val dialogWindow = (currentView.parent as? DialogWindowProvider)?.window
        // Make the hosted window resize for the IME rather than painting under the keyboard.
        if (dialogWindow != null) {
            // SideEffect runs after every successful recomposition, so the same mode is reapplied
            // each time.
            SideEffect { dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
        }
        // Motion follows the general reduce-motion preference.
        ForgeTvCinematicTheme(reduceMotion = LocalForgeGeneralPreferences.current.reduceMotion) {
            // Reading isImeVisible here recomposes the box whenever the keyboard shows or hides,
            // switching the alignment and top gap.
            val imeVisible = WindowInsets.isImeVisible
            // Full-screen scrim + IME-aware inset so the docked content stays on-screen while the
            // keyboard is up; [TopCenter] keeps the sheet pinned above the keyboard.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(ForgeCinematicColors.bg0.copy(alpha = 0.78f))
                    .imePadding()
                    // Small top gap once the IME is up so the sheet docks just below the top edge.
                    .padding(top = if (imeVisible) 12.dp else 0.dp),
                contentAlignment = if (imeVisible) Alignment.TopCenter else Alignment.Center,
            ) {
                content()
            }
        }
    }
}

@Composable
private fun ParentalDialogPanel(
    content: @Composable () -> Unit,
) {
    // Fixed-width rounded panel that hugs its content, pinned to the top-start.
    Box(
        Modifier
            .width(PanelWidth)
            .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
            .padding(horizontal = 36.dp, vertical = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

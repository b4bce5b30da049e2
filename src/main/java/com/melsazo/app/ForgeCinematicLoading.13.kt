package com.melsazo.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Crossfades between the delayed skeleton, the load-state panel and the loaded content,
// which may carry a refresh pill, a partial notice or an inline error banner on top.
@Composable
fun ForgeLoadSurface(
    surface: ForgeSkeletonSurface,
    state: ForgeLoadState,
    hasContent: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    canRetry: Boolean = true,
    emptyTitle: String? = null,
    emptyMessage: String? = null,
    content: @Composable () -> Unit,
) {
    val mode = forgeLoadSurfaceMode(state, hasContent)
    val reduce = LocalForgeReduceMotion.current
    // Modes collapse to three steps, so only a change of step animates; Empty, Error and Cancelled
    // share one panel, and the content variants swap without a crossfade.
    val revealStep = when (mode) {
        ForgeLoadSurfaceMode.Skeleton -> 0
        ForgeLoadSurfaceMode.Empty, ForgeLoadSurfaceMode.Error, ForgeLoadSurfaceMode.Cancelled -> 1
        else -> 2
    }

    Crossfade(
        targetState = revealStep,
        modifier = modifier,
        animationSpec = tween(ForgeLoadingMotion.crossfadeMs(reduce)),
        label = "load-surface",
    ) { step ->
        when (step) {
            0 -> ForgeDelayedReveal {
                ForgeSkeleton(surface, onBack = onBack, onCancel = onCancel)
            }
            1 -> ForgeLoadStatePanel(
                state = state,
                canRetry = canRetry,
                onRetry = onRetry,
                onBack = onBack,
                onCancel = onCancel,
                emptyTitle = emptyTitle,
                emptyMessage = emptyMessage,
            )
            else -> Box(Modifier.fillMaxSize()) {
                // Content is drawn first so the overlays placed after it sit on top.
                content()
                // Reads the live mode rather than the step, so the pill, notice or banner changes
                // while the content stays in place.
                when (mode) {
                    ForgeLoadSurfaceMode.ContentWithRefresh -> ForgeRefreshPill(
                        Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp),
                    )

                    ForgeLoadSurfaceMode.ContentWithPartialNotice -> ForgePartialNotice(
                        Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp),
                    )

                    // A null onRetry is passed when retry is disallowed, rather than a no-op
                    // handler.
                    ForgeLoadSurfaceMode.ContentWithInlineError -> ForgeInlineErrorBanner(
                        onRetry = if (canRetry) onRetry else null,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp),
                    )
                    else -> Unit
                }
            }
        }
    }
}

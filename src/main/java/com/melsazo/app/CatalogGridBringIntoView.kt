package com.melsazo.app

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.BringIntoViewSpec

// Bring-into-view spec for the catalog grid; pins the focused row, depending on whether it has scrolled.
internal class CatalogGridBringIntoView(
    private val leadPx: Float,
    private val gapPx: Float,
    private val marginPx: Float,
    private val scrolled: () -> Boolean,
) : BringIntoViewSpec {
    /**
     * Default animation kept.
     */
    @Deprecated("Animation spec customization is no longer supported.")
    override val scrollAnimationSpec: AnimationSpec<Float> get() = super.scrollAnimationSpec

    /**
     * scrolled is read on each call, so pinning follows the current scroll state, not the state at
     * construction.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        forgeCatalogRowPinScroll(offset, size, containerSize, leadPx, gapPx, marginPx, scrolled())
}

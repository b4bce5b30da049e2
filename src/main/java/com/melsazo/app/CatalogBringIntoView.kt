package com.melsazo.app

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.BringIntoViewSpec

// Bring-into-view spec for the catalog rails, keeping a margin around the focused card.
internal class CatalogBringIntoView(
    private val marginPx: Float,
) : BringIntoViewSpec {
    /**
     * Keeps the default animation; only the scroll distance is customized.
     */
    @Deprecated("Animation spec customization is no longer supported.")
    override val scrollAnimationSpec: AnimationSpec<Float> get() = super.scrollAnimationSpec

    /**
     * Margin handling lives in forgeCatalogEdgeScroll.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        forgeCatalogEdgeScroll(offset, size, containerSize, marginPx)
}

/*
 * A Compose bring-into-view spec that gets its scroll distance from forgeCatalogEdgeScroll, using
 * a pixel margin fixed at construction.
 */
package com.melsazo.app

import androidx.compose.foundation.gestures.BringIntoViewSpec

internal class LiveBringIntoView(
    private val marginPx: Float
) : BringIntoViewSpec {
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float
    ): Float = forgeCatalogEdgeScroll(offset, size, containerSize, marginPx)
}

/*
 * Lists the vertical scroll actions for the guide: do nothing, jump to the top, restore an index
 * and offset, reveal a row by its index, or move by a pixel delta.
 */
package com.melsazo.app.shared.epg

sealed interface GuideVerticalScrollIntent {
    data object None : GuideVerticalScrollIntent

    data object ResetToTop : GuideVerticalScrollIntent

    data class Restore(
        val firstVisibleIndex: Int,
        val offset: Int,
    ) : GuideVerticalScrollIntent

    data class RevealRow(
        val rowIndex: Int,
    ) : GuideVerticalScrollIntent

    data class MoveBy(
        val pixels: Int,
    ) : GuideVerticalScrollIntent
}

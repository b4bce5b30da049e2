package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.playback.zapping.ZapState
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

/**
 * Everything the explorer panel needs to render: the scope, its channel and
 * category rows, and the current zap state.
 *
 * @param originalCategoryNames the original category names keyed by id, kept
 *   beside the display names carried by [categories]. Defaults to empty.
 */
data class ZapExplorerState(
    val scope: ZapScope,
    val channels: List<LiveChannelRow>,
    val categories: List<LiveCategoryRow>,
    val zap: ZapState?,
    val originalCategoryNames: Map<LiveCategoryId, String> = emptyMap(),
) {
    /**
     * Only the row counts are printed, not the rows, and zap and originalCategoryNames are left
     * out, so two different states can print the same text.
     */
    override fun toString(): String {
        return "ZapExplorerState(scope=$scope, channels=${channels.size}, categories=${categories.size})"
    }
}

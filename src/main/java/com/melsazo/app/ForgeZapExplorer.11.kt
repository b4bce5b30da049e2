package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.playback.zapping.ZapScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers for the Zap explorer: small state readers and writers, a bottom fade
// modifier, and the launch used to scroll the category list.

private fun categoryPickerValue(state: MutableState<String>): String {
    return state.value
}

// Scrolls the category list to the given index and moves focus there, if the list has entries.
private fun launchCategoryScroll(
    list: List<String>,
    coroutineScope: CoroutineScope,
    categoryListState: LazyListState,
    index: Int,
    firstItemFocus: FocusRequester
) {
    // With no entries there is no row to scroll to or to take focus, so nothing is launched.
    if (list.isNotEmpty()) {
        coroutineScope.launch {
            // Scrolls before requesting focus so the target row is on screen when focus moves.
            // scrollToItem suspends until the scroll is done, and both steps run in order in this
            // one coroutine.
            categoryListState.scrollToItem(index)
            firstItemFocus.requestFocus()
        }
    }
}

internal fun categoryFlag(block: MutableState<Boolean>): Boolean = block.value
internal fun setCategoryFlag(block: MutableState<Boolean>, value: Boolean) { block.value = value }
/**
 * Draws after drawContent so the band overlays the bottom of the content. With a 300px-tall node
 * at density 2, fadeHeight is 44px and the band covers y=256 to 300, going from transparent to bg0
 * at 92% alpha.
 */
private fun Modifier.zapBottomFade(): Modifier = drawWithContent {
    drawContent()
    val fadeHeight = 22.dp.toPx()
    val gradient = Brush.verticalGradient(
        colors = listOf(
            Color.Transparent,
            ForgeCinematicColors.bg0.copy(alpha = 0.92f)
        ),
        startY = size.height - fadeHeight,
        endY = size.height
    )
    drawRect(
        brush = gradient,
        topLeft = Offset(0f, size.height - fadeHeight),
        size = Size(size.width, fadeHeight)
    )
}
/**
 * Returns the handler held at call time, so later swaps of the stored lambda are seen.
 */
internal fun explorerActionHandler(block: State<(ZapExplorerAction) -> Unit>): (ZapExplorerAction) -> Unit = block.value
internal fun setNumberEntry(block: MutableState<ZapNumberEntry?>, value: ZapNumberEntry?) { block.value = value }
internal fun setFirstVisibleIndex(block: MutableIntState, value: Int) { block.intValue = value }
private fun setFocusedIndex(block: MutableIntState, value: Int) { block.intValue = value }
internal fun setEpgMap(block: MutableState<Map<LiveChannelId, LiveEpgChannelUi>>, value: Map<LiveChannelId, LiveEpgChannelUi>) { block.value = value }
internal fun epgLoader(block: State<suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>>): suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi> = block.value
private fun setZapScope(block: MutableState<ZapScope>, value: ZapScope) { block.value = value }
private fun setCategory(block: MutableState<String>, value: String) { block.value = value }

package com.melsazo.app

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryFocusSession

// Small state accessors for the guide's category selector and a helper that scrolls a category into view.
private fun getText(state: MutableState<String>): String = state.value

private fun getCategoryIndex(state: MutableIntState): Int = state.intValue

private fun getFocusCounter(state: MutableIntState): Int = state.intValue

private fun getSelectedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value

private fun setSelectedCategoryId(state: MutableState<LiveCategoryId?>, v: LiveCategoryId?) {
    state.value = v
}

private fun getPendingCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value

private fun setPendingCategoryId(state: MutableState<LiveCategoryId?>, v: LiveCategoryId?) {
    state.value = v
}

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

// Jumps to the item if it is not laid out; otherwise scrolls just enough to show it fully.
private suspend fun revealCategory(listState: LazyListState, index: Int) {
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    // Items off screen have no layout info to measure, so the list jumps to them directly.
    if (info == null) {
        listState.scrollToItem(index)
        return
    }
    // A negative delta scrolls back to align the item's top with the viewport start; a positive
    // one scrolls forward until its bottom edge fits. For a viewport of 0 to 800 and an item at
    // offset 700 with size 150, the delta is 50.
    val delta = when {
        info.offset < listState.layoutInfo.viewportStartOffset ->
            info.offset - listState.layoutInfo.viewportStartOffset
        info.offset + info.size <= listState.layoutInfo.viewportEndOffset -> 0
        else -> info.offset + info.size - listState.layoutInfo.viewportEndOffset
    }
    if (delta != 0) {
        listState.scrollBy(delta.toFloat())
    }
}

private fun requestCategoryFocus(
    focusSession: GuideCategoryFocusSession,
    categoryIndex: Int,
    categoryFocusCounter: MutableIntState,
    categoryId: LiveCategoryId?
) {
    focusSession.request(categoryIndex, categoryId)
    // The counter changes on every call, even when the same index is requested again, so readers
    // of it always see a new value.
    setFocusCounter(categoryFocusCounter, getFocusCounter(categoryFocusCounter) + 1)
}

package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideCategoryKind

// Category selector helpers for the live guide screen: the handlers that run when a search
// query is entered or cleared, the close pill shown in the selector, and the label lookup
// for each category kind.
private fun onCategoryPicked(
    categoryFocusSession: GuideCategoryFocusSession,
    guideSearchQuery: MutableState<String>,
    selectedCategory: MutableState<LiveCategoryId?>,
    liveGuideCategoryPickerExpanded: MutableState<Boolean>,
    id: String,
) {
    // The picked id becomes the search query and the selected category is reset to null, so after
    // a pick only the query narrows the list.
    guideSearchQuery.setGuideQuery(id)
    selectedCategory.setSelectedCategory(null)
    categoryFocusSession.cancel()
    // The picker stays expanded after a pick; only clearing collapses it.
    liveGuideCategoryPickerExpanded.setGuideFlag(true)
}

private fun onClearSelection(
    channelsFocus: FocusRequester,
    categoryFocusSession: GuideCategoryFocusSession,
    guideSearchQuery: MutableState<String>,
    liveGuideCategoryPickerExpanded: MutableState<Boolean>,
) {
    channelsFocus.requestFocus()
    guideSearchQuery.setGuideQuery("")
    categoryFocusSession.cancel()
    liveGuideCategoryPickerExpanded.setGuideFlag(false)
}

@Composable
private fun guideCloseButton(
    closeFocus: FocusRequester,
    categoryFocusOrder: List<GuideCategoryEntry>,
    onCloseGuide: () -> Unit,
    channelsFocus: FocusRequester,
) {
    val guideCloseLabel = stringResource(R.string.guide_close)
    // Rebuilt only when categoryFocusOrder changes, so the handler keeps the channelsFocus it was
    // first built with.
    val closeKeyHandler = remember(categoryFocusOrder) {
        LiveGuideCategoryKeyHandler(categoryFocusOrder, channelsFocus)
    }
    ForgeGuidePill(
        label = guideCloseLabel,
        onClick = onCloseGuide,
        modifier = Modifier
            .focusRequester(closeFocus)
            .onPreviewKeyEvent(closeKeyHandler),
        compact = true,
    )
}

/**
 * Only Provider entries use their own displayName; other kinds take caller-supplied labels. The
 * when has no else, so each new kind needs a branch here.
 */
fun guideCategoryLabel(entry: GuideCategoryEntry, allChannels: String,
    favorites: String, recent: String,
): String =
    when (entry.kind) {
        GuideCategoryKind.AllChannels -> allChannels
        GuideCategoryKind.Favorites -> favorites
        GuideCategoryKind.RecentlyWatched -> recent
        GuideCategoryKind.Provider -> entry.displayName
    }

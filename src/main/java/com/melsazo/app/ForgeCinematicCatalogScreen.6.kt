package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

// Header row of the catalog: search field, sort button and refresh button, with D-pad focus wiring.
// Pressing down on the header buttons moves focus into the content.
@Composable
private fun CatalogControls(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    searchFocus: FocusRequester,
    sortFocus: FocusRequester,
    refreshFocus: FocusRequester,
    filterFocus: FocusRequester,
    onSearchFocused: () -> Unit,
    onSortSelected: (CatalogSortMode) -> Unit,
    onDownToContent: () -> Unit,
    onHeaderButtonFocused: () -> Unit
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any kind other than Movies gets the series placeholder. The surface tag includes the
        // kind name, so each catalog kind gets a distinct tag.
        ForgeTvSearchField(value = state.searchQuery, onValueChange = callbacks.search, placeholder = stringResource(if (state.kind == ForgeCatalogKind.Movies) R.string.catalog_search_movies else R.string.catalog_search_series), surfaceTag = "cinematic-${state.kind.name}-search", focusRequester = searchFocus, upFocusRequester = FocusRequester.Cancel, leftFocusRequester = filterFocus, rightFocusRequester = sortFocus, onFocused = onSearchFocused, onDownToControls = onDownToContent, modifier = Modifier.width(CatalogSearchWidth).height(CatalogControlHeight), compact = true) { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }
        // Down is taken in the preview pass, so it runs before the button's own key handling, and
        // returning true keeps the default downward focus search from also moving focus. Up is
        // cancelled, so focus cannot leave the header upward; left and right chain search, sort
        // and refresh.
        CatalogSortButton(mode = state.sortMode, kind = state.kind, focusRequester = sortFocus, onSortSelected = onSortSelected, modifier = Modifier.onFocusChanged { if (it.isFocused) onHeaderButtonFocused() }.focusProperties { up = FocusRequester.Cancel; left = searchFocus; right = refreshFocus }.onPreviewKeyEvent { if (it.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_DOWN)) { onDownToContent(); true } else false })
        // Refresh is disabled while items are loading. Right is cancelled because this is the last
        // control in the row, and Down is handled the same way as on the sort button.
        CatalogIconButton(label = stringResource(R.string.catalog_refresh), onClick = callbacks.refresh, enabled = !state.loadingItems, modifier = Modifier.focusRequester(refreshFocus).onFocusChanged { if (it.isFocused) onHeaderButtonFocused() }.focusProperties { up = FocusRequester.Cancel; left = sortFocus; right = FocusRequester.Cancel }.onPreviewKeyEvent { if (it.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_DOWN)) { onDownToContent(); true } else false }) { tint -> Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, tint = tint) }
    }
}

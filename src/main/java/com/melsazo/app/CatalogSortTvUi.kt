/*
 * Shows a TV button labeled with the current sort mode, and clicking it opens a context menu
 * listing every CatalogSortMode. Picking an entry or dismissing the menu closes it and, one frame
 * later, returns focus to the button. Only picking an entry reports the chosen mode.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.melsazo.app.R
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

@Composable
fun ForgeTvCatalogSortButton(
    mode: CatalogSortMode,
    focusRequester: FocusRequester,
    onModeSelected: (CatalogSortMode) -> Unit,
    modifier: Modifier = Modifier
) {
    var menuVisible by remember { mutableStateOf(false) }
    // One-shot trigger: closeMenu sets it and the effect clears it, so each later close fires the
    // effect again.
    var restoreFocus by remember { mutableStateOf(false) }

    // Restarts on each change of restoreFocus; the run after it is reset to false does nothing.
    LaunchedEffect(restoreFocus) {
        if (restoreFocus) {
            // Wait one frame so the button is laid out again before taking focus back from the menu.
            withFrameNanos {}
            focusRequester.requestFocus()
            restoreFocus = false
        }
    }
    fun closeMenu() { menuVisible = false; restoreFocus = true }

    ForgeTvButton(
        text = stringResource(
            R.string.catalog_sort_label,
            stringResource(mode.labelRes())
        ),
        onClick = { menuVisible = true },
        primary = false,
        focusedScale = 1f,
        modifier = modifier.focusRequester(focusRequester)
    )

    if (menuVisible) {
        // Actions follow CatalogSortMode.entries order, and the current mode appears as the
        // subtitle without being removed from the list.
        ForgeTvContextMenu(
            title = stringResource(R.string.catalog_sort_menu_title),
            subtitle = stringResource(mode.labelRes()),
            focusKey = "catalog-sort",
            initialInputState = TvContextMenuInputState.Armed,
            onDismiss = ::closeMenu,
            actions = CatalogSortMode.entries.map { candidate ->
                ForgeTvContextMenuAction(stringResource(candidate.labelRes()), {
                    // Closing first schedules the focus return before the chosen mode is reported.
                    closeMenu()
                    onModeSelected(candidate)
                })
            },
        )
    }
}

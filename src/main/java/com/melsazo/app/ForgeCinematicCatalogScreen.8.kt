package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

@Composable
private fun CatalogSortButton(
    mode: CatalogSortMode,
    kind: ForgeCatalogKind,
    focusRequester: FocusRequester,
    onModeSelected: (CatalogSortMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    var menuVisible by remember { mutableStateOf(false) }
    var restoreFocus by remember { mutableStateOf(false) }

    // After the sort menu closes, wait one frame and hand focus back to the sort button.
    LaunchedEffect(restoreFocus) {
        // The effect also runs on first composition with the key false, so nothing is requested
        // then.
        if (!restoreFocus) return@LaunchedEffect
        withFrameNanos { }
        // Focus requests can fail while the button is not attached; such failures are ignored.
        try {
            focusRequester.requestFocus()
        } catch (_: Throwable) {
        }
        // Resetting to false lets the next dismissal change the key from false to true and
        // relaunch this effect; left true, setting it to true again would not restart it.
        restoreFocus = false
    }

    val modeLabel = catalogSortLabel(mode)
    CatalogIconButton(
        label = stringResource(R.string.catalog_sort_label, modeLabel),
        icon = { backgroundStyle -> CatalogMaterialIcon.Sort(contentColor = backgroundStyle) },
        onClick = { menuVisible = true },
        modifier = modifier.focusRequester(focusRequester),
    )

    if (menuVisible) {
        val modes = forgeCatalogSortModes()
        val labels = modes.map { catalogSortLabel(it) }
        ForgeCinematicActionMenu(
            title = stringResource(R.string.catalog_sort_menu_title),
            subtitle = stringResource(
                if (kind == ForgeCatalogKind.Movies) R.string.nav_movies else R.string.nav_series,
            ),
            policyKey = "cinematic-catalog-sort",
            inputState = TvContextMenuInputState.Armed,
            onDismiss = {
                menuVisible = false
                restoreFocus = true
            },
            actions = modes.mapIndexed { index, candidate ->
                val selected = candidate == mode
                ForgeCinematicMenuAction(
                    label = labels[index],
                    selected = selected,
                    onClick = remember(candidate, onModeSelected) {
                        {
                            menuVisible = false
                            restoreFocus = true
                            onModeSelected(candidate)
                        }
                    },
                )
            },
            accessibilityLabel = stringResource(R.string.catalog_sort_label, modeLabel),
            initialIndex = modes.indexOf(mode),
        )
    }
}

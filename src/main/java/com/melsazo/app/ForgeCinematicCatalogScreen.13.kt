package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import androidx.compose.foundation.layout.Spacer

// Shows a title, an optional body and an optional action button that takes focus
// once the frame has been drawn.
@Composable
fun CatalogMessage(title: String, body: String? = null, actionLabel: String? = null, onAction: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once while the message stays composed. It waits for a frame so
    // the focusRequester modifier is attached before focus is requested.
    if (actionLabel != null) { LaunchedEffect(Unit) { requestAfterFrame(focusRequester) } }
    Column(modifier.fillMaxSize().padding(ForgeCinematicSpacing.s24), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = ForgeCinematicType.headline.copy(fontSize = 24.sp, lineHeight = 28.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (body != null) { Spacer(Modifier.height(ForgeCinematicSpacing.s6)); Text(body, style = ForgeCinematicType.body, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        if (actionLabel != null && onAction != null) { Spacer(Modifier.height(ForgeCinematicSpacing.s16)); ForgeCinematicPrimaryButton(actionLabel, onAction, Modifier.focusRequester(focusRequester)) }
    }
}

sealed interface CatalogState {
    data object Loading : CatalogState
    data class Ready(val snapshot: MediaCatalogSnapshot) : CatalogState
    data class Empty(val activeIntent: MediaBrowseIntent, val page: MediaPageState, val total: Int, val filterSummary: String) : CatalogState
    data class Error(val message: String, val retryIntent: MediaBrowseIntent, val retryNext: Boolean) : CatalogState
}

data class FilterUiModel(val value: String?, val title: String, val subtitle: String? = null)
data class HeroAction(val label: String, val icon: String, val accessibility: String, val onClick: () -> Unit)

/**
 * A null value marks the clear-all entry, which always comes first. Its subtitle is dropped when
 * context is "All" or equals the label. For context "Movies" and groups ["Drama"] the result is
 * [all, "Clears the current refinement"] and then ["Drama", "Browse Movies titles in Drama"].
 * Empty groups leave only the clear-all entry.
 */
fun buildFilterModels(all: String, groups: List<String>, context: String): List<FilterUiModel> =
    buildList { add(FilterUiModel(null, all, if (context == "All" || context == all) null else "Clears the current refinement")); groups.forEach { add(FilterUiModel(it, it, "Browse $context titles in $it")) } }

object ForgeCinematicFocusPolicy

/*
 * Models the states of a media catalog screen, plus the UI data for filter entries and hero
 * buttons. buildFilterModels turns group names into a filter list that starts with a clear-all
 * entry.
 */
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

/**
 * A sealed interface, so a `when` over it can cover Loading, Ready, Empty and Error without an
 * else branch.
 */
sealed interface CatalogState {
    data object Loading : CatalogState
    data class Ready(val snapshot: MediaCatalogSnapshot) : CatalogState
    data class Empty(val activeIntent: MediaBrowseIntent, val page: MediaPageState, val total: Int, val filterSummary: String) : CatalogState
    data class Error(val message: String, val retryIntent: MediaBrowseIntent, val retryNext: Boolean) : CatalogState
}

/**
 * A null value marks the clear-all entry that buildFilterModels puts first.
 */
data class FilterUiModel(val value: String?, val title: String, val subtitle: String? = null)
data class HeroAction(val label: String, val icon: String, val accessibility: String, val onClick: () -> Unit)

/**
 * With groups ["Drama"] and context "Movies", the first entry gets the subtitle "Clears the
 * current refinement" and the second gets "Browse Movies titles in Drama". If context is "All" or
 * equals `all`, the first subtitle is null.
 */
fun buildFilterModels(all: String, groups: List<String>, context: String): List<FilterUiModel> =
    buildList { add(FilterUiModel(null, all, if (context == "All" || context == all) null else "Clears the current refinement")); groups.forEach { add(FilterUiModel(it, it, "Browse $context titles in $it")) } }

object ForgeCinematicFocusPolicy

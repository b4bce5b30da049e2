/*
 * Builds a suspend action that restores all categories for scope, announces whether it worked and
 * then refocuses the filter control.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.preferences.category.CategoryScope

import kotlinx.coroutines.CoroutineScope

/**
 * A failing restoreAll is caught and reported as saveFailed; the focus target is the
 * FocusRequester at the current filter's ordinal.
 */
internal fun RestoreAllAction(
    strings: ManagerStrings,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
    gateway: ForgeCategoryPreferencesGateway,
    scope: CategoryScope,
    feedback: MutableState<String>,
    feedbackGeneration: MutableIntState,
    coroutines: CoroutineScope,
): suspend CoroutineScope.() -> Unit = {
    val result = runCatching { gateway.restoreAll(scope) }
    announce(
        feedback,
        feedbackGeneration,
        if (result.isSuccess) strings.allRestored else strings.saveFailed
    )
    refocusAfterDialog(coroutines, filterFocus, filter, filterFocus[filter.ordinal])
}

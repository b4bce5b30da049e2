/*
 * Event handlers for a category manager screen react when the user confirms or dismisses a move
 * session, a row's action menu, the rename dialog or the two reset dialogs. Each one takes Compose
 * state holders and clears whichever one shows the menu or dialog before it does anything else.
 * Writes go through the gateway inside coroutines on the given scope, and runCatching turns any
 * failure into the saveFailed announcement. Row handlers give focus back with requestRowFocus and
 * the row id, while dialog handlers go through refocusAfterDialog, which falls back to the active
 * filter's focus requester.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Applies the pending move steps of the current move session, then reports the outcome
// and returns focus to the moved row.
internal fun CategoryManagerContent_p3Tk5oc_confirmMove(
    coroutineScope: CoroutineScope,
    moveSession: MutableState<ForgeCategoryMoveSession?>,
    committing: MutableState<Boolean>,
    focusRequestId: MutableState<String?>,
    focusGeneration: MutableIntState,
    strings: ManagerStrings,
    gateway: ForgeCategoryPreferencesGateway,
    categoryScope: CategoryScope,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
) {
    val session = moveSession.value
    // The committing flag stops a second confirm from starting gateway writes while an earlier
    // commit is still running.
    if (session == null || committing.value) {
        return
    }
    // An unchanged session has nothing to save, so it just closes and focus goes back to the row.
    if (!session.changed) {
        moveSession.value = null
        CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, session.categoryId)
        return
    }
    // The moved category must be in session.management, because first throws if it is missing, and
    // that happens before committing is set.
    val entry = session.management.first { it.id == session.categoryId }
    // This is set before the launch, so a repeated confirm during the coroutine returns at the
    // guard above.
    committing.value = true
    coroutineScope.launch {
        // Steps are applied in order against the same management list and entry. A failing step
        // stops the ones after it, and steps already applied are not undone here.
        val result = runCatching {
            session.steps.forEach { move ->
                gateway.move(categoryScope, session.management, entry, move)
            }
        }
        // The session and the flag are cleared on success and on failure alike, so the screen
        // leaves move mode either way.
        moveSession.value = null
        committing.value = false
        CategoryManagerContent_p3Tk5oc_announce(
            feedback,
            feedbackGeneration,
            if (result.isSuccess) strings.orderSaved else strings.saveFailed,
        )
        // This uses the captured session's id because moveSession is already null by this point.
        CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, session.categoryId)
    }
}

private fun CategoryManagerContent_p3Tk5oc_dismissActions(
    row: ForgeCategoryRow,
    actionTarget: MutableState<String?>,
    focusRequestId: MutableState<String?>,
    focusGeneration: MutableIntState,
) {
    // Closing the menu and then focusing the row keeps focus on the row whose actions were
    // dismissed.
    actionTarget.value = null
    CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, row.id)
}

private fun CategoryManagerContent_p3Tk5oc_selectAction(
    action: ForgeCategoryAction,
    row: ForgeCategoryRow,
    actionTarget: MutableState<String?>,
    focusRequestId: MutableState<String?>,
    focusGeneration: MutableIntState,
    strings: ManagerStrings,
    source: ForgeCategoryManagerSource,
    renameTarget: MutableState<String?>,
    gateway: ForgeCategoryPreferencesGateway,
    categoryScope: CategoryScope,
    visibleRows: List<ForgeCategoryRow>,
    coroutineScope: CoroutineScope,
    pendingAction: MutableState<ForgeCategoryAction?>,
    pendingRowId: MutableState<String?>,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
    rowsState: State<List<ForgeCategoryRow>>,
    confirm: MutableState<ManagerConfirm?>,
    moveSession: MutableState<ForgeCategoryMoveSession?>,
) {
    // The menu closes before the action runs, so any dialog the action opens replaces it instead
    // of stacking on top of it.
    actionTarget.value = null
    // Renaming opens a dialog, so focus stays where the dialog puts it.
    if (action != ForgeCategoryAction.Rename) {
        CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, row.id)
    }
    CategoryManagerContent_p3Tk5oc_perform(
        strings, source, renameTarget, gateway, categoryScope, visibleRows, coroutineScope,
        pendingAction, pendingRowId, feedback, feedbackGeneration, focusRequestId, focusGeneration,
        rowsState, confirm, moveSession, row, action,
    )
}

private fun CategoryManagerContent_p3Tk5oc_dismissRename(
    row: ForgeCategoryRow,
    renameTarget: MutableState<String?>,
    focusRequestId: MutableState<String?>,
    focusGeneration: MutableIntState,
) {
    // Clearing renameTarget closes the dialog without writing anything.
    renameTarget.value = null
    CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, row.id)
}

private fun CategoryManagerContent_p3Tk5oc_confirmRename(
    row: ForgeCategoryRow,
    strings: ManagerStrings,
    renameTarget: MutableState<String?>,
    gateway: ForgeCategoryPreferencesGateway,
    categoryScope: CategoryScope,
    visibleRows: List<ForgeCategoryRow>,
    coroutineScope: CoroutineScope,
    pendingAction: MutableState<ForgeCategoryAction?>,
    pendingRowId: MutableState<String?>,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
    focusRequestId: MutableState<String?>,
    focusGeneration: MutableIntState,
    alias: String,
) {
    renameTarget.value = null
    // For example, a row first named Tools and renamed to Gear gets its original name back when
    // Tools is typed, rather than keeping Tools stored as an alias.
    if (alias == row.entry.originalName && row.renamed) {
        // Entering the original name again restores it instead of storing an alias.
        CategoryManagerContent_p3Tk5oc_runEdit(
            visibleRows, coroutineScope, pendingAction, pendingRowId, strings, feedback, feedbackGeneration,
            focusRequestId, focusGeneration, row, ForgeCategoryAction.RestoreName, strings.nameRestored(alias),
        ) {
            gateway.restoreName(categoryScope, row.entry)
        }
    } else if (alias != row.name) {
        CategoryManagerContent_p3Tk5oc_runEdit(
            visibleRows, coroutineScope, pendingAction, pendingRowId, strings, feedback, feedbackGeneration,
            focusRequestId, focusGeneration, row, ForgeCategoryAction.Rename, strings.renamed(alias),
        ) {
            gateway.rename(categoryScope, row.entry, alias)
        }
    }
    // Focus returns to the row whichever branch ran, including when nothing was written.
    CategoryManagerContent_p3Tk5oc_requestRowFocus(focusRequestId, focusGeneration, row.id)
}

// Moves focus back to the target after a dialog closes, falling back to the active filter.
internal fun CategoryManagerContent_p3Tk5oc_refocusAfterDialog(
    coroutineScope: CoroutineScope,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
    target: FocusRequester,
) {
    // The launch returns at once, so callers can clear dialog state before the focus attempt
    // happens.
    coroutineScope.launch {
        // Wait two frames before requesting focus.
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus can throw when the requester is not attached, and getOrDefault(false)
        // treats a throw the same as a refused request.
        val focused = runCatching { target.requestFocus() }.getOrDefault(false)
        if (!focused) {
            // filterFocus is indexed by the filter's ordinal, so it needs one requester per filter
            // in enum order, and a failure here is swallowed.
            runCatching { filterFocus[filter.ordinal].requestFocus() }
        }
    }
}

private fun CategoryManagerContent_p3Tk5oc_dismissResetOrder(
    target: FocusRequester,
    confirm: MutableState<ManagerConfirm?>,
    coroutineScope: CoroutineScope,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
) {
    // Dismissing writes nothing and sends focus to the given target, or to the filter if that
    // fails.
    confirm.value = null
    CategoryManagerContent_p3Tk5oc_refocusAfterDialog(coroutineScope, filterFocus, filter, target)
}

private fun CategoryManagerContent_p3Tk5oc_confirmResetOrder(
    coroutineScope: CoroutineScope,
    confirm: MutableState<ManagerConfirm?>,
    strings: ManagerStrings,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
    gateway: ForgeCategoryPreferencesGateway,
    categoryScope: CategoryScope,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
) {
    // The dialog closes before the reset starts, so it is not shown while the gateway works.
    confirm.value = null
    coroutineScope.launch {
        val result = runCatching { gateway.resetOrder(categoryScope) }
        CategoryManagerContent_p3Tk5oc_announce(
            feedback,
            feedbackGeneration,
            if (result.isSuccess) strings.orderReset else strings.saveFailed,
        )
        // After a reset, focus goes to the active filter's requester instead of the original
        // target, so the fallback retries that same requester.
        CategoryManagerContent_p3Tk5oc_refocusAfterDialog(
            coroutineScope, filterFocus, filter, filterFocus[filter.ordinal],
        )
    }
}

private fun CategoryManagerContent_p3Tk5oc_dismissResetAll(
    target: FocusRequester,
    confirm: MutableState<ManagerConfirm?>,
    coroutineScope: CoroutineScope,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
) {
    // This matches the reset-order dismissal: it clears the dialog and refocuses without writing
    // anything.
    confirm.value = null
    CategoryManagerContent_p3Tk5oc_refocusAfterDialog(coroutineScope, filterFocus, filter, target)
}

private fun CategoryManagerContent_p3Tk5oc_confirmResetAll(
    coroutineScope: CoroutineScope,
    confirm: MutableState<ManagerConfirm?>,
    strings: ManagerStrings,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
    gateway: ForgeCategoryPreferencesGateway,
    categoryScope: CategoryScope,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
) {
    // This runs the same way as the reset-order confirmation, but calls resetAll and announces
    // allReset on success.
    confirm.value = null
    coroutineScope.launch {
        val result = runCatching { gateway.resetAll(categoryScope) }
        CategoryManagerContent_p3Tk5oc_announce(
            feedback,
            feedbackGeneration,
            if (result.isSuccess) strings.allReset else strings.saveFailed,
        )
        CategoryManagerContent_p3Tk5oc_refocusAfterDialog(
            coroutineScope, filterFocus, filter, filterFocus[filter.ordinal],
        )
    }
}

/*
 * Carries out row actions in the category manager and cancels an active move session. perform
 * picks a branch by action: Rename only marks the row as being renamed, the pin, hide, restore and
 * name-restore edits go through runEdit with a gateway call and an announcement message, and Move
 * opens a move session from the current preferences. cancelMove clears that session and sends row
 * focus back to the category that was moving. Both functions work only by writing to Compose state
 * holders supplied by the caller, so focus, announcements and sessions are shared with the screen
 * that owns them.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a row action: starts a rename, applies a preference edit, or starts a move session.
 */
private fun perform(
    strings: ManagerStrings,
    source: ForgeCategoryManagerSource,
    gateway: ForgeCategoryPreferencesGateway,
    scope: CategoryScope,
    pendingFocus: MutableState<PendingFocus?>,
    moveQuery: MutableState<String>,
    moveSession: MutableState<ForgeCategoryMoveSession?>,
    preferencesState: State<CategoryPreferences?>,
    focusedRowId: MutableState<String?>,
    renamingRowId: MutableState<String?>,
    announcement: MutableState<String>,
    announcementSeq: MutableIntState,
    rowFocusId: MutableState<String?>,
    rowFocusIndex: MutableIntState,
    coroutineScope: CoroutineScope,
    rowIds: List<String>,
    row: ForgeCategoryRow,
    action: ForgeCategoryAction,
) = when (action) {
    // Rename writes no preference here; it only records which row is being renamed, and the
    // trailing Unit gives this branch the same result type as the others.
    ForgeCategoryAction.Rename -> {
        setRenamingRowId(renamingRowId, row.id)
        Unit
    }

    ForgeCategoryAction.Pin -> runEdit(
        rowIds, coroutineScope, pendingFocus, focusedRowId, strings,
        announcement, announcementSeq, rowFocusId, rowFocusIndex, row, action,
        message = strings.pinned(row.name),
    ) { gateway.setPinned(scope, row.entry, true) }

    ForgeCategoryAction.Unpin -> runEdit(
        rowIds, coroutineScope, pendingFocus, focusedRowId, strings,
        announcement, announcementSeq, rowFocusId, rowFocusIndex, row, action,
        message = strings.unpinned(row.name),
    ) { gateway.setPinned(scope, row.entry, false) }

    ForgeCategoryAction.Hide -> runEdit(
        rowIds, coroutineScope, pendingFocus, focusedRowId, strings,
        announcement, announcementSeq, rowFocusId, rowFocusIndex, row, action,
        message = strings.hidden(row.name),
    ) { gateway.setHidden(scope, row.entry, true) }

    ForgeCategoryAction.Restore -> runEdit(
        rowIds, coroutineScope, pendingFocus, focusedRowId, strings,
        announcement, announcementSeq, rowFocusId, rowFocusIndex, row, action,
        message = strings.restored(row.name),
    ) { gateway.setHidden(scope, row.entry, false) }

    // The message uses the entry's original name, since that is the name the row shows once the
    // restore succeeds.
    ForgeCategoryAction.RestoreName -> runEdit(
        rowIds, coroutineScope, pendingFocus, focusedRowId, strings,
        announcement, announcementSeq, rowFocusId, rowFocusIndex, row, action,
        message = strings.nameRestored(row.entry.originalName),
    ) { gateway.restoreName(scope, row.entry) }

    ForgeCategoryAction.Move -> {
        val prefs = currentPreferences(preferencesState)
        // With preferences not yet loaded the session stays null, and a null session leaves every
        // piece of state untouched.
        val session = prefs?.let { forgeStartCategoryMove(it, source.categories, row.id) }
        if (session != null) {
            // Each new session starts with an empty move query, so a filter from an earlier
            // session does not carry over.
            setMoveQuery(moveQuery, "")
            setMoveSession(moveSession, session)
            setFocusedRowId(focusedRowId, row.id)
            requestRowFocus(rowFocusId, rowFocusIndex, row.id)
        }
        Unit
    }
}

/**
 * Cancels the move and returns the next row focus to the moving row.
 */
private fun cancelMove(
    strings: ManagerStrings,
    moveSession: MutableState<ForgeCategoryMoveSession?>,
    moveSaving: MutableState<Boolean>,
    announcement: MutableState<String>,
    announcementSeq: MutableIntState,
    rowFocusId: MutableState<String?>,
    rowFocusIndex: MutableIntState,
) {
    // The call is ignored when no session is active or while a move is being saved.
    if (currentMoveSession(moveSession) == null || isMoveSaving(moveSaving)) return
    // The id and the changed flag are read before the session is cleared, because they cannot be
    // read from it afterwards.
    val categoryId = currentMoveSession(moveSession)?.categoryId
    val changed = currentMoveSession(moveSession)?.changed == true
    setMoveSession(moveSession, null)
    // Cancellation is announced only when the session had changed something, but focus is
    // requested either way.
    if (changed) announce(announcement, announcementSeq, strings.moveCancelled)
    requestRowFocus(rowFocusId, rowFocusIndex, categoryId)
}

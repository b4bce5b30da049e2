/*
 * Runs the parental lock manager screen: catalog tabs choose which rows are built, and filter
 * tabs, a focusable row list, bulk lock and unlock buttons and a save and cancel bar are all
 * driven by local Compose state. Toggles and bulk actions replace the staging value, and both the
 * action bar state and the pending writes are derived from it. Saving hands the writes to a
 * progress dialog; its callbacks clear them, announce the outcome through the live text and bump
 * the refresh tick. Row focus moves by setting a pending key plus a tick. Leaving with staged
 * changes goes through a discard dialog first.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
internal fun LockManagerContent(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = rememberLockStrings()
    val scope = rememberCoroutineScope()

    var sources by remember { mutableStateOf<List<ForgeCategoryManagerSource>>(emptyList()) }
    var catalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    var rowsCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    // Bumped only when the already selected catalog tab is clicked again after its rows are built,
    // and passed to the list.
    var reselectTick by remember { mutableIntStateOf(0) }
    // Bumped after every save attempt ends, whether it succeeded or not, and passed to the list.
    var refreshTick by remember { mutableIntStateOf(0) }
    var staging by remember { mutableStateOf(ForgeLockStaging()) }
    var filter by remember { mutableStateOf(ForgeLockFilter.Streams) }
    // Non-null while a save is in progress, and its presence is what shows the progress dialog.
    var writes by remember { mutableStateOf<List<ForgeLockWrite>?>(null) }
    // Last result reported by the progress dialog, read in onFinished to choose the announcement.
    var saveResult by remember { mutableStateOf<ForgeLockSaveResult?>(null) }
    // Non-null while the discard dialog is shown, and the value decides what confirming does.
    var discard by remember { mutableStateOf<ForgeLockDiscard?>(null) }
    // Key of the row that last held focus.
    var focusedKey by remember { mutableStateOf<String?>(null) }
    // Key of the row the list should move focus to; the tick re-triggers the request.
    var pendingFocusKey by remember { mutableStateOf<String?>(null) }
    var focusTick by remember { mutableIntStateOf(0) }
    // Text for the scaffold's live region; liveTick changes even when the same message is
    // announced twice in a row.
    var liveText by remember { mutableStateOf<String?>(null) }
    var liveTick by remember { mutableIntStateOf(0) }

    // One requester per filter, indexed by ordinal, so filter.ordinal picks the requester of the
    // selected tab.
    val filterRequesters = remember { ForgeLockFilter.entries.map { FocusRequester() } }
    val anchor = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }

    // Rows are rebuilt only when the catalog changes, and items and keys follow the rows.
    val rows = remember(catalog) { buildLockRows(catalog) }
    val items = remember(rows) { lockListItems(rows) }
    val rowKeys = remember(rows) { rows.map { it.id } }
    // Records which catalog the current rows were built for. It is set only after rows change, so
    // between a tab switch and this effect it stays null.
    LaunchedEffect(rows) { rowsCatalog = catalog }
    val actions = remember(staging) { ForgeLockActions(staging) }

    fun requestRowFocus(key: String?) {
        // Null keys are ignored. Incrementing focusTick lets the list re-request focus even when
        // the key equals the previous pending key.
        if (key == null) return
        pendingFocusKey = key
        focusTick++
    }

    // runCatching absorbs any exception requestFocus throws, for example when the tab is not
    // attached.
    fun focusFilters() = runCatching { filterRequesters[filter.ordinal].requestFocus() }

    // Falls back to the first row when the last focused row is gone, and to the anchor when the list is empty.
    fun focusList() {
        // Example: focusedKey "b" with rowKeys [a, c] gives "a". With rowKeys empty the key is
        // null, so the anchor gets focus.
        val key = focusedKey?.takeIf { it in rowKeys } ?: rowKeys.firstOrNull()
        if (key != null) {
            requestRowFocus(key)
            return
        }
        runCatching { anchor.requestFocus() }
    }

    fun announce(message: String) {
        liveText = message
        liveTick++
    }

    fun toggle(row: ForgeLockRow) {
        // Protected rows are never staged; only the hint is announced.
        if (row.isProtected) {
            announce(strings.protectedHint)
            return
        }
        staging = staging.toggle(catalog, row)
    }

    fun startSave() {
        // When staging and sources produce no writes, nothing happens and no dialog opens.
        val pending = forgeLockWrites(staging, sources)
        if (pending.isNotEmpty()) {
            // Clears the previous result before the dialog appears, so onFinished cannot read a
            // stale one.
            saveResult = null
            writes = pending
        }
    }

    fun exit() {
        // With nothing staged the screen closes at once; otherwise the discard dialog asks first.
        if (staging.isEmpty()) {
            onClose()
            return
        }
        discard = ForgeLockDiscard.Exit
    }

    // Returns false when the action bar has no right target, or when the focus request throws.
    fun focusActions(): Boolean {
        val target =
            when (actions.rightTarget) {
                ForgeLockAction.Save -> saveFocus
                ForgeLockAction.Cancel -> cancelFocus
                null -> return false
            }
        return runCatching { target.requestFocus() }.isSuccess
    }

    // System back takes the same path as Cancel.
    BackHandler(onBack = ::exit)

    Box(modifier = modifier.fillMaxSize()) {
        LockManagerScaffold(
            liveText = liveText,
            liveTick = liveTick,
            modifier = Modifier.fillMaxSize()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row {
                    CategoryCatalog.entries.forEach { option ->
                        LockCatalogTab(
                            catalog = option,
                            selected = option == catalog,
                            onClick = {
                                if (option != catalog) {
                                    catalog = option
                                    rowsCatalog = null
                                } else if (rowsCatalog == option) {
                                    reselectTick++
                                }
                            }
                        )
                    }
                }
                Row {
                    ForgeLockFilter.entries.forEach { option ->
                        LockFilterTab(
                            filter = option,
                            selected = option == filter,
                            modifier = Modifier.focusRequester(filterRequesters[option.ordinal]),
                            onClick = { filter = option }
                        )
                    }
                }
                LockRowList(
                    items = items,
                    staging = staging,
                    pendingFocusKey = pendingFocusKey,
                    focusTick = focusTick,
                    reselectTick = reselectTick,
                    refreshTick = refreshTick,
                    emptyFocus = anchor,
                    onRowFocused = { key -> focusedKey = key },
                    onToggle = ::toggle,
                    header = { text -> LockIndexLabel(text) }
                )
                // Both bulk actions pass all current rows together with the catalog, differing
                // only in the true or false flag.
                LockBulkActions(
                    onLockAll = { staging = staging.set(catalog, rows, true) },
                    onUnlockAll = { staging = staging.set(catalog, rows, false) }
                )
                LockActionBar(
                    actions = actions,
                    saveFocus = saveFocus,
                    cancelFocus = cancelFocus,
                    onSave = ::startSave,
                    onCancel = ::exit
                )
            }
        }

        // onSaved and onFinished both clear writes and bump refreshTick. Each then refocuses the
        // last focused row if it still exists, or else the selected filter tab; only onSaved
        // announces success.
        writes?.let { pending ->
            LockSaveProgressDialog(
                writes = pending,
                onResult = { result -> saveResult = result },
                onSaved = {
                    writes = null
                    announce(strings.saved)
                    refreshTick++
                    if (focusedKey in rowKeys) {
                        requestRowFocus(focusedKey)
                    } else {
                        scope.launch { focusFilters() }
                    }
                },
                onFinished = {
                    writes = null
                    if (saveResult is ForgeLockSaveResult.Partial) {
                        announce(strings.partial)
                    } else if (saveResult != null) {
                        announce(strings.notSaved)
                    }
                    refreshTick++
                    if (focusedKey in rowKeys) {
                        requestRowFocus(focusedKey)
                    } else {
                        scope.launch { focusFilters() }
                    }
                }
            )
        }

        // Confirming clears staging, then closes the screen on Exit or refocuses the list
        // otherwise. Dismissing Stay sends focus back to the action bar.
        discard?.let { current ->
            LockDiscardDialog(
                discard = current,
                onConfirm = {
                    discard = null
                    staging = ForgeLockStaging()
                    if (current == ForgeLockDiscard.Exit) {
                        onClose()
                    } else {
                        focusList()
                    }
                },
                onDismiss = {
                    discard = null
                    if (current == ForgeLockDiscard.Stay) {
                        scope.launch { focusActions() }
                    }
                }
            )
        }
    }
}

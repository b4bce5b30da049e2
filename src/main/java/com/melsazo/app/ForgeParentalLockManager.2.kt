package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalStatus
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

private val IndexWidth = 236.dp

@Composable
private fun LockManagerContent(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType,
    initialSources: List<ForgeCategoryManagerSource>,
    gateway: ForgeParentalGateway,
    preferencesGateway: ForgeCategoryPreferencesGateway,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource?,
    onBack: () -> Unit,
    modifier: Modifier
) {
    val colors = ForgeCinematicColors
    val scope = rememberCoroutineScope()
    val strings = rememberLockStrings()
    val catalogs = remember(connectionType) { forgeAvailableCategoryCatalogs(connectionType) }
    var sources by remember {
        mutableStateOf(forgeCategoryManagerSources(connectionType, initialSources))
    }
    // catalogs must not be empty, since first() throws on an empty list.
    var catalog by remember { mutableStateOf(catalogs.first()) }
    var loadingCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    var failedCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    // Bumped to retry loading a catalog that failed before.
    var loadRetry by remember { mutableIntStateOf(0) }
    var settings by remember { mutableStateOf<ParentalSettings?>(null) }
    // Bumped to fetch the parental settings again.
    var settingsReload by remember { mutableIntStateOf(0) }
    var staging by remember { mutableStateOf(ForgeLockStaging()) }
    var filter by remember { mutableStateOf(ForgeLockFilter.All) }
    // Keyed on catalog, so switching catalogs clears the search text.
    var query by remember(catalog) { mutableStateOf("") }
    var pinRequest by remember { mutableStateOf<List<ForgeLockWrite>?>(null) }
    var lastSave by remember { mutableStateOf<ForgeLockSaveResult?>(null) }
    var discard by remember { mutableStateOf<ForgeLockDiscard?>(null) }

    // Runs on entry and whenever settingsReload is bumped. Any load failure becomes Unavailable so
    // the screen can show a message instead of crashing. Cancellation is rethrown so a restarted
    // effect is not recorded as a failure.
    LaunchedEffect(settingsReload) {
        val loaded = try {
            gateway.settings(connectionId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            ParentalSettings(ParentalStatus.Unavailable)
        }
        settings = loaded
        // Staged edits are reconciled against the freshly loaded durable locks, so a reload after
        // a save or cancel keeps staging consistent with what is stored.
        staging = staging.reconcile(loaded.lockedCategories)
    }
    // Keyed on loadRetry as well as catalog, because choosing the catalog that already failed does
    // not change the catalog key and would not restart the effect by itself.
    LaunchedEffect(catalog, loadRetry) {
        // A catalog already present in sources is never fetched again, and loadingCatalog is left
        // untouched for it.
        if (sources.any { it.catalog == catalog }) return@LaunchedEffect
        loadingCatalog = catalog
        failedCatalog = null
        val loaded = try {
            load(connectionId, catalog)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        loadingCatalog = null
        // A null result and a thrown exception are treated the same: the catalog is marked failed
        // and sources stay as they were.
        if (loaded == null) failedCatalog = catalog
        else sources = forgeCategoryManagerSources(connectionType, sources + loaded)
    }

    val current = sources.firstOrNull { it.catalog == catalog }
    val categoryScope = remember(catalog) { CategoryScope(connectionId, catalog) }
    val preferences by remember(preferencesGateway, categoryScope) {
        preferencesGateway.observe(categoryScope).catch { emit(CategoryPreferences()) }
    }.collectAsState(initial = null)
    val enabled = settings?.status == ParentalStatus.Enabled
    // Empty while settings are loading or when this catalog has no stored locks.
    val durable = settings?.lockedCategories?.get(catalog).orEmpty()
    val rows = remember(current, preferences, durable, staging, catalog) {
        current?.let {
            forgeLockRows(it.categories, preferences, durable, staging.get(catalog))
        }.orEmpty()
    }
    val counts = remember(rows) { forgeLockCounts(rows) }
    val filtered = remember(rows, filter, query) { forgeFilterLockRows(rows, filter, query) }
    val filteredIds = remember(filtered) { filtered.map { it.id } }
    val listItems = remember(filtered) { filtered.lockListItems() }
    // A fresh list state for each catalog and filter, so the scroll position starts at the top
    // after either changes.
    val listState = remember(catalog, filter) { LazyListState() }
    // Requesters are created lazily by getOrPut as rows compose and are looked up by row id.
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    val searchFocus = remember { FocusRequester() }
    val catalogFocus = remember(catalogs.size) { List(catalogs.size) { FocusRequester() } }
    val filterFocus = remember { List(ForgeLockFilter.entries.size) { FocusRequester() } }
    var focusedId by remember(catalog) { mutableStateOf<String?>(null) }
    var focusRequestId by remember { mutableStateOf<String?>(null) }
    var focusGeneration by remember { mutableIntStateOf(0) }
    var initialFocusDone by remember { mutableStateOf(false) }

    // Moves focus into the list, or to the search field when nothing is shown.
    fun focusList() {
        // Prefers the last focused row if it is still in the filtered list, otherwise the first
        // shown row.
        val id = focusedId?.takeIf { it in filteredIds } ?: filteredIds.firstOrNull()
        if (id == null) {
            runCatching { searchFocus.requestFocus() }
        } else {
            focusRequestId = id
            focusGeneration += 1
        }
    }
    fun exit() {
        if (staging.changeCount > 0) discard = ForgeLockDiscard.Exit else onBack()
    }
    // Does nothing when staging yields no writes. lastSave is cleared so the completion feedback
    // cannot report an earlier result.
    fun startSave() {
        val writes = forgeLockWrites(staging, sources)
        if (writes.isEmpty()) return
        lastSave = null
        pinRequest = writes
    }

    // Scrolls first so the target row is composed, leaving up to two items above it. For index 5
    // it scrolls to item 3, and for index 1 to item 0. Waiting one frame lets the row attach its
    // FocusRequester. runCatching covers a row that is still not attached.
    LaunchedEffect(focusGeneration) {
        val id = focusRequestId ?: return@LaunchedEffect
        val index = listItems.indexOfFirst { it is LockListItem.Item && it.row.id == id }
        if (index < 0) return@LaunchedEffect
        if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            listState.scrollToItem((index - 2).coerceAtLeast(0))
        }
        withFrameNanos { }
        runCatching { rowFocus[id]?.requestFocus() }
    }
    // Runs once, after settings first arrive. It re-runs when the catalog source appears, so the
    // list can be focused once rows exist.
    LaunchedEffect(settings != null, current != null) {
        if (settings == null || initialFocusDone) return@LaunchedEffect
        initialFocusDone = true
        withFrameNanos { }
        if (filteredIds.isEmpty()) {
            runCatching {
                // indexOf returns -1 for an unknown catalog, which is coerced to the first catalog
                // button.
                catalogFocus[catalogs.indexOf(catalog).coerceAtLeast(0)].requestFocus()
            }
        } else {
            focusList()
        }
    }

    var feedback by remember { mutableStateOf<String?>(null) }
    // Bumped whenever a new feedback message is shown.
    var feedbackGeneration by remember { mutableIntStateOf(0) }
    // Keyed on the generation so each new message restarts the 3 second timer, even when the text
    // is the same as before.
    LaunchedEffect(feedbackGeneration) {
        if (feedback != null) {
            delay(3_000)
            feedback = null
        }
    }

    // Disabled while the PIN or discard dialog is open, so Back is handled by the dialog rather
    // than this screen.
    BackHandler(pinRequest == null && discard == null) { exit() }
    val actions = forgeLockActions(staging, enabled, pinRequest != null)
    val discardFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }
    val searchTitle = stringResource(parentalLabelRes(catalog))

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    0f to colors.accent.copy(alpha = 0.07f),
                    1f to Color.Transparent,
                    center = Offset(0f, 0f),
                    radius = 1400f
                )
            )
        )
        Row(
            modifier = Modifier.fillMaxSize().padding(
                start = 40.dp,
                top = 36.dp,
                end = 48.dp,
                bottom = 24.dp
            )
        ) {
            Column(
                modifier = Modifier
                    .width(IndexWidth)
                    .fillMaxHeight()
                    .onPreviewKeyEvent { event ->
                        if (enabled && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                            focusList()
                            true
                        } else {
                            false
                        }
                    }
            ) {
                Text(
                    text = strings.eyebrow.uppercase(Locale.ROOT),
                    maxLines = 1,
                    style = ForgeCinematicType.eyebrow
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    strings.title,
                    maxLines = 1,
                    style = ForgeCinematicType.headline.copy(fontSize = 30.sp, lineHeight = 34.sp)
                )
                Text(connectionName, style = ForgeCinematicType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(12.dp))
                LockIndexLabel(strings.catalogHeader)
                catalogs.forEachIndexed { index, option ->
                    val locked = settings?.lockedCategories?.get(option).orEmpty().size
                    val staged = staging.get(option).size
                    LockIndexRow(
                        stringResource(parentalLabelRes(option)),
                        when {
                            // Stored count followed by staged count. For 4 locked and 2 staged the
                            // badge reads "4 · +2". A catalog with neither shows no badge.
                            staged > 0 -> "$locked · +$staged"
                            locked > 0 -> locked.toString()
                            else -> null
                        },
                        option == catalog,
                        {
                            // Retry is bumped before the catalog changes, so selecting a failed
                            // catalog always triggers another load.
                            if (option == failedCatalog) loadRetry += 1
                            catalog = option
                        },
                        Modifier.focusRequester(catalogFocus[index])
                    )
                }
                Spacer(Modifier.height(10.dp))
                LockIndexLabel(strings.filterHeader)
                ForgeLockFilter.entries.forEach { option ->
                    LockIndexRow(
                        strings.filter(option),
                        counts.get(option).toString(),
                        option == filter,
                        { filter = option },
                        Modifier.focusRequester(filterFocus[option.ordinal]),
                        enabled && current != null
                    )
                }
                Spacer(Modifier.height(10.dp))
                LockIndexLabel(strings.batchHeader)
                // Batch lock and unlock act only on unprotected rows of the current filtered view.
                // Each button is disabled when it would change nothing.
                val unprotected = filtered.filter { !it.isProtected }
                LockIndexRow(
                    title = strings.lockShown,
                    count = null,
                    selected = false,
                    onClick = { staging = staging.staged(catalog, unprotected, locked = true) },
                    enabled = enabled && unprotected.any { !it.desiredLocked }
                )
                LockIndexRow(
                    title = strings.unlockShown,
                    count = null,
                    selected = false,
                    onClick = { staging = staging.staged(catalog, unprotected, locked = false) },
                    enabled = enabled && unprotected.any { it.desiredLocked }
                )
            }
            Spacer(Modifier.width(36.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (enabled && current != null) {
                        ForgeTvSearchField(
                            query,
                            { query = it },
                            strings.search,
                            "parental-locks-${catalog.storageKey}",
                            searchFocus,
                            FocusRequester.Cancel,
                            filterFocus[filter.ordinal],
                            onSubmit = {},
                            onMoveDown = { focusList() },
                            modifier = Modifier.weight(1f).height(44.dp),
                            enabled = true,
                            leadingIcon = {
                                ForgeGlyphSearch(colors.text3, size = 14.dp)
                            }
                        )
                        Spacer(Modifier.width(16.dp))
                        // The count excludes protected rows, matching the rows the batch actions
                        // can change.
                        val toggled = filtered.count { !it.isProtected }
                        Text(
                            text = pluralStringResource(
                                R.plurals.parental_lock_category_count,
                                toggled,
                                toggled
                            ),
                            maxLines = 1,
                            style = ForgeCinematicType.caption.copy(color = colors.text2)
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                LockTableHeader(searchTitle, strings)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Order matters: settings state is checked before catalog state, so a disabled
                    // or unavailable service hides catalog loading and failure messages.
                    when {
                        settings == null -> LockCenterMessage(strings.loading)
                        settings?.status == ParentalStatus.Unavailable -> LockCenterMessage(strings.unavailable)
                        settings?.status != ParentalStatus.Enabled -> LockCenterMessage(strings.notEnabled)
                        loadingCatalog == catalog -> LockCenterMessage(strings.catalogLoading)
                        failedCatalog == catalog || current == null -> LockCenterMessage(strings.catalogFailed)
                        filtered.isNotEmpty() -> LazyColumn(
                            modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    Key.DirectionLeft -> {
                                        runCatching { filterFocus[filter.ordinal].requestFocus() }
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        // Right moves to Save when a save is possible, otherwise
                                        // to Discard.
                                        runCatching { (if (actions.canSave) saveFocus else discardFocus).requestFocus() }
                                        true
                                    }
                                    else -> false
                                }
                            },
                            state = listState
                        ) {
                            items(
                                listItems,
                                key = { it.key },
                                contentType = { if (it !is LockListItem.Header) 1 else 0 }
                            ) { item ->
                                when (item) {
                                    is LockListItem.Header -> LockGroupHeader(item, strings)
                                    is LockListItem.Item -> {
                                        val row = item.row
                                        LockRow(
                                            row,
                                            strings,
                                            {
                                                // Protected rows are never staged. Pressing one only
                                                // shows feedback.
                                                if (row.isProtected) {
                                                    feedback = strings.protectedRow
                                                    feedbackGeneration += 1
                                                } else {
                                                    staging = staging.toggled(catalog, row)
                                                }
                                            },
                                            Modifier
                                                .focusRequester(rowFocus.getOrPut(row.id) { FocusRequester() })
                                                .onFocusChanged { if (it.isFocused) focusedId = row.id }
                                        )
                                    }
                                }
                            }
                        }
                        else -> LockCenterMessage(
                            strings.empty(filter, query.isNotBlank(), current.categories.all(CategoryEntry::isVirtual))
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                LockHintBar(feedback, strings, actions.canSave)
                Spacer(Modifier.height(6.dp))
                LockActionBar(
                    actions,
                    strings,
                    saveFocus,
                    discardFocus,
                    filterFocus[filter.ordinal],
                    ::focusList,
                    { discard = ForgeLockDiscard.Stay },
                    ::startSave
                )
            }
        }
    }

    // The dialog saves the write list captured when saving started, not a list rebuilt from later
    // state.
    val writes = pinRequest
    if (writes != null) {
        ForgeParentalPinDialog(
            connectionId,
            connectionName,
            settings?.status ?: ParentalStatus.Unavailable,
            { pin ->
                val result = gateway.applyLockWrites(connectionId, writes, pin)
                // Kept so the completion callback can build its feedback from the result.
                lastSave = result
                result.asOutcome()
            },
            {
                pinRequest = null
                feedback = strings.saveCancelled
                feedbackGeneration += 1
                // Settings are refetched even on cancel, so the view matches what is actually
                // stored.
                settingsReload += 1
                // Focus is restored one frame later, after the dialog has left composition. With
                // no rows it falls back to the current filter button.
                scope.launch {
                    withFrameNanos { }
                    val id = focusedId?.takeIf { it in filteredIds } ?: filteredIds.firstOrNull()
                    if (id != null) {
                        focusRequestId = id
                        focusGeneration += 1
                    } else {
                        runCatching { filterFocus[filter.ordinal].requestFocus() }
                    }
                }
            },
            {
                pinRequest = null
                // Without a stored result the feedback is null, so nothing is shown and the timer
                // effect does nothing.
                feedback = lastSave?.let { strings.saveFeedback(it) }
                feedbackGeneration += 1
                settingsReload += 1
                scope.launch {
                    withFrameNanos { }
                    val id = focusedId?.takeIf { it in filteredIds } ?: filteredIds.firstOrNull()
                    if (id != null) {
                        focusRequestId = id
                        focusGeneration += 1
                    } else {
                        runCatching { filterFocus[filter.ordinal].requestFocus() }
                    }
                }
            },
            strings.saveTitle,
            pluralStringResource(
                R.plurals.parental_lock_save_message,
                staging.changeCount,
                staging.changeCount
            )
        )
    }

    val pendingDiscard = discard
    if (pendingDiscard != null) {
        SettingConfirmationDialog(
            strings.discardTitle,
            strings.discardMessage,
            strings.discard,
            {
                discard = null
                // Discarding clears staged edits for all catalogs, not just the current one.
                staging = ForgeLockStaging()
                // Exit leaves the screen. Stay returns focus to the list.
                if (pendingDiscard == ForgeLockDiscard.Exit) onBack() else focusList()
            },
            {
                discard = null
                // After Keep editing, focus returns to the button that opened the dialog: Discard
                // for Stay or when nothing can be saved, otherwise Save.
                scope.launch {
                    withFrameNanos { }
                    runCatching {
                        (if (pendingDiscard == ForgeLockDiscard.Stay || !actions.canSave) discardFocus else saveFocus)
                            .requestFocus()
                    }
                }
            },
            true,
            strings.keepEditing
        )
    }
}

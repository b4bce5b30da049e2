/*
 * Builds a TV screen for choosing which categories of one connection are locked by parental
 * control. Parental settings come from the gateway, category catalogs are loaded on demand through
 * the load callback, and display preferences are observed as a flow. Rows are derived from these,
 * then filtered by the chosen filter and search query. Toggles only change a local staging of
 * pending edits. Saving turns the staging into writes that a PIN dialog applies through the
 * gateway, and a confirmation dialog guards leaving or cancelling while edits are pending. Focus
 * moves between the index column, the list and the action bar through shared FocusRequesters and
 * generation counters.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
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
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * How long a feedback message stays in the hint bar before the effect keyed on feedbackGeneration
 * clears it: 3 000 ms.
 */
private const val FeedbackMs = 3_000L

/**
 * Fixed width of the left column that holds the catalog, filter and batch rows.
 */
private val IndexWidth = 236.dp

/**
 * Height of every category row in the list.
 */
private val RowHeight = 46.dp

/**
 * Horizontal inset shared by category rows, the table header and section headers, so their text
 * starts at the same x.
 */
private val RowPadding = 12.dp

/**
 * Width of the box holding a row's padlock or dash; the table header skips the same width.
 */
private val GlyphSlot = 18.dp

/**
 * Gap after the glyph slot; the table header adds it to GlyphSlot, 18 + 12 = 30 dp, so its title
 * sits over the row names.
 */
private val GlyphGap = 12.dp

/**
 * Public entry point: applies the cinematic theme, with motion reduced when the general
 * preferences ask for it, around the lock manager content.
 */
@Composable
fun ForgeParentalLockManager(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType,
    initialSources: List<ForgeCategoryManagerSource>,
    gateway: ForgeParentalGateway,
    preferences: ForgeCategoryPreferencesGateway,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on connectionId drops every remembered value below, including staged changes, loaded
    // sources and focus state, whenever the connection changes, so nothing staged for one
    // connection survives into another.
    key(connectionId) {
        val general = LocalForgeGeneralPreferences.current
        ForgeTvCinematicTheme(general.reduceMotion) {
            LockManagerContent(
                connectionId = connectionId,
                connectionName = connectionName,
                connectionType = connectionType,
                initialSources = initialSources,
                gateway = gateway,
                preferencesGateway = preferences,
                load = load,
                onBack = onBack,
                modifier = modifier,
            )
        }
    }
}

/**
 * Owns all screen state and wires loading, staging, focus movement and the save and discard
 * dialogs together.
 */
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
    // Used to restore focus one frame after a dialog closes, outside any effect.
    val scope = rememberCoroutineScope()
    val strings = rememberLockStrings()
    // Recomputed only when the connection type changes. The first entry becomes the starting
    // catalog, so this list must not be empty: first() throws on an empty list.
    val catalogs = remember(connectionType) { forgeAvailableCategoryCatalogs(connectionType) }
    var sources by remember {
        // Seeded once from initialSources; successful catalog loads later merge into it.
        mutableStateOf(forgeCategoryManagerSources(connectionType, initialSources))
    }
    var catalog by remember { mutableStateOf(catalogs.first()) }
    // Catalog whose load is running, or null; compared with catalog to show the loading message.
    var loadingCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    // Catalog whose last load returned null or threw; picking it again in the index triggers a
    // retry.
    var failedCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    // Bumped to retry loading a catalog that failed before.
    var loadRetry by remember { mutableIntStateOf(0) }
    // Null means the settings are still loading, and the center area shows the loading text.
    var settings by remember { mutableStateOf<ParentalSettings?>(null) }
    // Bumped to fetch the parental settings again.
    var settingsReload by remember { mutableIntStateOf(0) }
    // Pending, unsaved lock changes per catalog. They are written only through the PIN dialog.
    var staging by remember { mutableStateOf(ForgeLockStaging()) }
    var filter by remember { mutableStateOf(ForgeLockFilter.All) }
    // Keyed on catalog, so switching catalogs clears the search text.
    var query by remember(catalog) { mutableStateOf("") }
    // Non-null while the PIN dialog is open with these writes; it also disables the back handler
    // and is passed to forgeLockActions.
    var pinRequest by remember { mutableStateOf<List<ForgeLockWrite>?>(null) }
    // Result of the last applyLockWrites call, read by onAuthenticated to build the feedback text.
    var lastSave by remember { mutableStateOf<ForgeLockSaveResult?>(null) }
    // Non-null while the discard dialog is shown; Exit or Stay decides what confirming does.
    var discard by remember { mutableStateOf<ForgeLockDiscard?>(null) }

    // Runs on first composition and again whenever settingsReload is bumped, after a save or a
    // cancelled PIN. Cancellation is rethrown so leaving the screen stops the call, while any
    // other exception becomes an Unavailable status instead of crashing.
    LaunchedEffect(settingsReload) {
        val loaded = try {
            gateway.settings(connectionId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            ParentalSettings(ParentalStatus.Unavailable)
        }
        settings = loaded
        // Each load, including the one after a save, passes the newly loaded locked categories to
        // staging.reconcile before the rows are derived again.
        staging = staging.reconcile(loaded.lockedCategories)
    }
    // Reruns when the catalog changes or loadRetry is bumped. A catalog already present in sources
    // returns at once, so a loaded catalog is fetched only once and only failed or new ones go to
    // load.
    LaunchedEffect(catalog, loadRetry) {
        if (sources.any { it.catalog == catalog }) return@LaunchedEffect
        // Set before the call so the center area switches to the loading message and any earlier
        // failure for this catalog is cleared.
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
        // A null result or an exception marks the catalog failed. A success is merged with the
        // existing sources through forgeCategoryManagerSources.
        if (loaded == null) failedCatalog = catalog
        else sources = forgeCategoryManagerSources(connectionType, sources + loaded)
    }

    // Null while the selected catalog is loading or after its load failed.
    val current = sources.firstOrNull { it.catalog == catalog }
    val categoryScope = remember(catalog) { CategoryScope(connectionId, catalog) }
    // A new flow is observed when the gateway or scope changes. Errors are replaced by default
    // CategoryPreferences, and the value stays null until the first emission.
    val preferences by remember(preferencesGateway, categoryScope) {
        preferencesGateway.observe(categoryScope).catch { emit(CategoryPreferences()) }
    }.collectAsState(initial = null)
    // Only the Enabled status allows editing; it gates filters, batch actions, search and the
    // right-arrow jump from the index.
    val enabled = settings?.status == ParentalStatus.Enabled
    // Locks already saved for this catalog, empty while settings are null or the catalog has none.
    val durable = settings?.lockedCategories?.get(catalog).orEmpty()
    // Rows merge the loaded categories, the display preferences, the saved locks and this
    // catalog's staged changes. The list stays empty until the catalog is loaded.
    val rows = remember(current, preferences, durable, staging, catalog) {
        current?.let {
            forgeLockRows(it.categories, preferences, durable, staging.get(catalog))
        }.orEmpty()
    }
    val counts = remember(rows) { forgeLockCounts(rows) }
    // Filtered by filter and query together; both the list and the batch actions work on this
    // result.
    val filtered = remember(rows, filter, query) { forgeFilterLockRows(rows, filter, query) }
    val filteredIds = remember(filtered) { filtered.map { it.id } }
    // Headers are interleaved here, so list indexes count headers as well as rows.
    val listItems = remember(filtered) { lockListItems(filtered) }
    // Keyed on catalog and filter, so changing either one starts the list scrolled to the top.
    val listState = remember(catalog, filter) { LazyListState() }
    // Row id to FocusRequester, filled lazily as rows compose; it is not keyed, so it is kept
    // across catalogs.
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    val searchFocus = remember { FocusRequester() }
    // One requester per catalog, indexed the same way as catalogs.
    val catalogFocus = remember(catalogs.size) { List(catalogs.size) { FocusRequester() } }
    val filterFocus = remember { List(ForgeLockFilter.entries.size) { FocusRequester() } }
    // Keyed on catalog, so a new catalog starts with no remembered row and focus goes to its first
    // shown row.
    var focusedId by remember(catalog) { mutableStateOf<String?>(null) }
    // Row that the effect keyed on focusGeneration should focus.
    var focusRequestId by remember { mutableStateOf<String?>(null) }
    // Bumping the generation restarts that effect even when the target id is the same as last
    // time.
    var focusGeneration by remember { mutableIntStateOf(0) }
    // Set once both settings and the current catalog are ready, so the opening focus placement
    // happens once.
    var initialFocusDone by remember { mutableStateOf(false) }

    // Moves focus into the list, or to the search field when nothing is shown.
    fun focusList() {
        // Prefers the last focused row if the filter still shows it, otherwise the first shown
        // row. With focusedId "7" hidden by the query and shown ids ["3", "9"], the target is "3".
        val id = focusedId?.takeIf { it in filteredIds } ?: filteredIds.firstOrNull()
        if (id == null) {
            // requestFocus throws when the requester is not attached to a node; runCatching
            // ignores that.
            runCatching { searchFocus.requestFocus() }
        } else {
            focusRequestId = id
            focusGeneration += 1
        }
    }
    // With pending changes, the discard dialog opens in Exit mode; otherwise the screen is left at
    // once.
    fun exit() {
        if (staging.changeCount > 0) discard = ForgeLockDiscard.Exit else onBack()
    }
    // Builds the writes from the staging and sources. Nothing to write leaves the dialog closed.
    // lastSave is cleared so an older result cannot feed the next feedback text.
    fun startSave() {
        val writes = forgeLockWrites(staging, sources)
        if (writes.isEmpty()) return
        lastSave = null
        pinRequest = writes
    }

    // The target row may be off screen and not yet composed, so its requester is not attached yet.
    // The list scrolls first, then the focus request follows a frame later.
    LaunchedEffect(focusGeneration) {
        val id = focusRequestId ?: return@LaunchedEffect
        val index = listItems.indexOfFirst { it is LockListItem.Item && it.row.id == id }
        // A target that is not in the current list, for example after the query hid it, is
        // ignored.
        if (index < 0) return@LaunchedEffect
        if (listState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            // Scrolls so the row appears with two items above it: index 10 scrolls to 8, index 1
            // clamps to 0.
            listState.scrollToItem((index - 2).coerceAtLeast(0))
        }
        // Waits one frame so the scrolled items compose and attach their FocusRequesters.
        withFrameNanos { }
        runCatching { rowFocus[id]?.requestFocus() }
    }
    // Keyed on the two readiness flags. If settings arrive before the catalog, initialFocusDone
    // stays false and the effect runs again once current becomes non-null.
    LaunchedEffect(settings != null, current != null) {
        if (settings == null || initialFocusDone) return@LaunchedEffect
        initialFocusDone = current != null
        withFrameNanos { }
        if (filteredIds.isEmpty()) {
            runCatching {
                // With nothing to show, focus goes to the selected catalog row. indexOf returns -1
                // when the catalog is missing, so the index is clamped to 0.
                catalogFocus[catalogs.indexOf(catalog).coerceAtLeast(0)].requestFocus()
            }
        } else {
            focusList()
        }
    }

    // Text shown in the hint bar, or null for none.
    var feedback by remember { mutableStateOf<String?>(null) }
    // Bumped whenever a new feedback message is shown.
    var feedbackGeneration by remember { mutableIntStateOf(0) }
    // A new generation cancels the running delay and starts a fresh one, so each message stays the
    // full FeedbackMs even if the previous one was shown only a moment ago.
    LaunchedEffect(feedbackGeneration) {
        if (feedback != null) {
            delay(FeedbackMs)
            feedback = null
        }
    }

    // Disabled while either dialog is open, so those dialogs get the back press.
    BackHandler(pinRequest == null && discard == null) { exit() }
    // Recomputed on every composition from the staging, the enabled flag and whether a PIN request
    // is open.
    val actions = forgeLockActions(staging, enabled, pinRequest != null)
    val discardFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }
    // Label of the current catalog, used as the title of the list's first column.
    val searchTitle = stringResource(catalog.parentalLabelRes())

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
    ) {
        // Faint accent glow spreading from the top-left corner over the background.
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
            // Left index column. Right arrow, while editing is allowed, jumps into the list
            // through focusList and consumes the key; otherwise the default focus search runs.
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
                        stringResource(option.parentalLabelRes()),
                        when {
                            // Saved and staged counts together: 3 locked with 2 staged shows "3 ·
                            // +2", 5 locked with none staged shows "5", and nothing shows no
                            // trailing text.
                            staged > 0 -> "$locked · +$staged"
                            locked > 0 -> locked.toString()
                            else -> null
                        },
                        option == catalog,
                        {
                            // Picking the failed catalog again changes no effect key through
                            // catalog, so loadRetry is bumped to restart the load.
                            if (option == failedCatalog) loadRetry += 1
                            catalog = option
                        },
                        Modifier.focusRequester(catalogFocus[index])
                    )
                }
                Spacer(Modifier.height(10.dp))
                LockIndexLabel(strings.filterHeader)
                // Filter rows show their counts and can be used only when editing is allowed and
                // the catalog is loaded. Their requesters are indexed by the filter's ordinal.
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
                // Batch actions apply only to shown rows that are not protected. Each button is
                // enabled only when at least one of those rows would change.
                val unprotected = filtered.filter { !it.isProtected }
                LockIndexRow(
                    label = strings.lockShown,
                    trailing = null,
                    selected = false,
                    onClick = { staging = staging.set(catalog, unprotected, locked = true) },
                    enabled = enabled && unprotected.any { !it.desiredLocked }
                )
                LockIndexRow(
                    label = strings.unlockShown,
                    trailing = null,
                    selected = false,
                    onClick = { staging = staging.set(catalog, unprotected, locked = false) },
                    enabled = enabled && unprotected.any { it.desiredLocked }
                )
            }
            Spacer(Modifier.width(36.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The search field and the count appear only when editing is allowed and the
                    // catalog is loaded. Moving down from the search field goes into the list.
                    if (enabled && current != null) {
                        ForgeTvSearchField(
                            query,
                            { query = it },
                            strings.search,
                            "parental-locks-${catalog.storageKey}",
                            searchFocus,
                            FocusRequester.Cancel,
                            filterFocus[filter.ordinal],
                            onFocused = {},
                            onMoveDown = { focusList() },
                            modifier = Modifier.weight(1f).height(44.dp),
                            cinematic = true,
                            leadingIcon = {
                                ForgeGlyphSearch(colors.text3, size = 14.dp)
                            }
                        )
                        Spacer(Modifier.width(16.dp))
                        // Counts only shown rows that can be toggled; protected rows are left out.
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
                    // The first matching case wins: settings loading, unavailable, not enabled,
                    // catalog loading, catalog failed or missing, the list, and then the empty
                    // message. A catalog failure therefore shows only once parental control is
                    // enabled.
                    when {
                        settings == null -> LockCenterMessage(strings.loading)
                        settings?.status == ParentalStatus.Unavailable -> LockCenterMessage(strings.unavailable)
                        settings?.status != ParentalStatus.Enabled -> LockCenterMessage(strings.notEnabled)
                        loadingCatalog == catalog -> LockCenterMessage(strings.catalogLoading)
                        failedCatalog == catalog || current == null -> LockCenterMessage(strings.catalogFailed)
                        // Inside the list, left arrow jumps to the selected filter row and right
                        // arrow to Save when saving is possible, otherwise to Cancel; both keys
                        // are consumed.
                        filtered.isNotEmpty() -> LazyColumn(
                            modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    Key.DirectionLeft -> {
                                        runCatching { filterFocus[filter.ordinal].requestFocus() }
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        runCatching { (if (actions.canSave) saveFocus else discardFocus).requestFocus() }
                                        true
                                    }
                                    else -> false
                                }
                            },
                            state = listState
                        ) {
                            // Stable keys keep focus and scroll on the same item as rows change.
                            // Content types 0 for headers and 1 for rows keep their compositions
                            // apart for reuse.
                            items(
                                listItems,
                                key = { it.key },
                                contentType = { if (it !is LockListItem.Header) 1 else 0 }
                            ) { item ->
                                when (item) {
                                    is LockListItem.Header -> LockSectionHeader(strings.section(item.section), item.count)
                                    is LockListItem.Item -> {
                                        val row = item.row
                                        LockRow(
                                            row,
                                            row.displayName(catalog, strings),
                                            strings,
                                            { focusedId = row.id },
                                            {
                                                // Protected rows cannot be toggled. The hint appears
                                                // instead, and bumping the generation restarts its
                                                // timer even if the same hint is already shown.
                                                if (row.isProtected) {
                                                    feedback = strings.protectedHint
                                                    feedbackGeneration += 1
                                                } else {
                                                    // Only the staging changes; nothing is written until
                                                    // the PIN dialog succeeds.
                                                    staging = staging.toggle(catalog, row)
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
                // The Save key hint is listed only when saving is possible.
                LockHintBar(feedback, strings, actions.canSave)
                Spacer(Modifier.height(6.dp))
                // Up arrow on the action bar returns to the list. Cancel opens the discard dialog
                // in Stay mode, and Save opens the PIN dialog.
                LockActionBar(
                    actions,
                    strings,
                    discardFocus,
                    saveFocus,
                    filterFocus[filter.ordinal],
                    ::focusList,
                    { discard = ForgeLockDiscard.Stay },
                    ::startSave
                )
            }
        }
    }

    // Captured into a local val so the submit lambda keeps the writes the dialog was opened with.
    val writes = pinRequest
    if (writes != null) {
        ForgeParentalPinDialog(
            connectionId,
            connectionName,
            settings?.status ?: ParentalStatus.Unavailable,
            { pin ->
                val result = gateway.applyLockWrites(connectionId, writes, pin)
                lastSave = result
                result.asOutcome()
            },
            onCancel = {
                pinRequest = null
                feedback = strings.notSaved
                feedbackGeneration += 1
                settingsReload += 1
                scope.launch {
                    // After a frame, once the dialog has left the composition, focus returns to
                    // the last focused row if it is still shown, or to the first row. With no rows
                    // it goes to the selected filter row instead of the search field.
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
            onAuthenticated = {
                pinRequest = null
                feedback = lastSave?.let { strings.saveFeedback(it) }
                feedbackGeneration += 1
                settingsReload += 1
                scope.launch {
                    // Same focus restore as on cancel. The feedback describes lastSave; if no
                    // result was stored it is null and the feedback timer does nothing.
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
            title = strings.saveTitle,
            message = pluralStringResource(
                R.plurals.parental_lock_save_message,
                staging.changeCount,
                staging.changeCount
            )
        )
    }

    // Captured so the dialog's lambdas still see Exit or Stay after discard is reset to null.
    val pendingDiscard = discard
    if (pendingDiscard != null) {
        SettingConfirmationDialog(
            strings.discardTitle,
            strings.discardMessage,
            strings.discard,
            {
                // Confirming drops every staged change in every catalog, then leaves for Exit or
                // returns focus to the list for Stay.
                discard = null
                staging = ForgeLockStaging()
                if (pendingDiscard == ForgeLockDiscard.Exit) onBack() else focusList()
            },
            {
                // Keeping the edits closes the dialog and, a frame later, focuses Cancel if the
                // dialog came from Cancel or saving is not possible, otherwise Save.
                discard = null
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

// Inserts a section header, with the section's row count, before the first row of each section.
private fun lockListItems(rows: List<ForgeLockRow>): List<LockListItem> {
    // Counts are taken first so each header carries its section total before the rows are added.
    // Sections are expected to be contiguous: rows in sections [A, A, B] give Header(A, 2), A, A,
    // Header(B, 1), B.
    val counts = rows.groupingBy { it.section }.eachCount()
    // Room for every row plus up to three headers.
    val items = ArrayList<LockListItem>(rows.size + 3)
    var section: ForgeLockSection? = null
    for (row in rows) {
        if (row.section != section) {
            section = row.section
            items.add(LockListItem.Header(row.section, counts[row.section] ?: 0))
        }
        items.add(LockListItem.Item(row))
    }
    return items
}

/**
 * Small uppercase caption above each group in the index column.
 */
@Composable
private fun LockIndexLabel(text: String) {
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp)
    )
}

/**
 * Focusable row in the index column. The label colour gives focus precedence over selection or
 * accent, then danger, then the default text colour.
 */
@Composable
private fun LockIndexRow(
    label: String,
    trailing: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    accent: Boolean = false
) {
    // Tracked locally so the background, label and trailing colours follow focus.
    var focused by remember { mutableStateOf(false) }
    val labelColor = when {
        focused -> ForgeCinematicColors.textOnFocus
        selected || accent -> ForgeCinematicColors.accent
        danger -> ForgeCinematicColors.danger
        else -> ForgeCinematicColors.text1
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    focused -> ForgeCinematicColors.focus
                    selected -> ForgeCinematicColors.accentSoft
                    else -> Color.Transparent
                }
            )
            .semantics(mergeDescendants = false) {
                // Only selected rows report selection to accessibility services.
                if (selected) this.selected = true
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thin accent bar that marks the selected row while another row has focus.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(
                    if (selected && !focused) ForgeCinematicColors.accent else Color.Transparent,
                    RoundedCornerShape(2.dp)
                )
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = ForgeCinematicType.label.copy(color = labelColor, fontSize = 14.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Optional right-aligned count text, dimmed less when focused.
        if (trailing != null) {
            Text(
                text = trailing,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) ForgeCinematicColors.textOnFocus.copy(alpha = 0.7f)
                    else ForgeCinematicColors.text3
                ),
                maxLines = 1
            )
        }
    }
}


/**
 * Pending-change summary in the action bar: an accent dot and a plural count when changes are
 * staged, otherwise a grey dot and the no-pending text.
 */
@Composable
private fun PendingState(count: Int, strings: LockStrings) {
    Row(
        modifier = Modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(
                    if (count > 0) ForgeCinematicColors.accent else ForgeCinematicColors.text3,
                    RoundedCornerShape(3.dp)
                )
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (count > 0) pluralStringResource(R.plurals.parental_lock_pending, count, count)
            else strings.noPending,
            style = ForgeCinematicType.caption,
            maxLines = 1
        )
    }
}

/**
 * One category row. Its glyph, name colour, caption and tags all come from the row's protected,
 * changed, locked, hidden and renamed flags.
 */
@Composable
private fun LockRow(
    row: ForgeLockRow,
    name: String,
    strings: LockStrings,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Local focus state, also reported to the caller through onFocused when focus arrives.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Status, lock state first, then hidden and renamed, for screen readers.
    val status = buildList {
        add(
            when {
                row.isProtected -> strings.protectedCaption
                row.changed -> if (row.desiredLocked) strings.willLock else strings.willUnlock
                row.locked -> strings.lockedTag
                else -> strings.unlockedTag
            },
        )
        if (row.hidden) add(strings.hiddenTag)
        if (row.renamed) add(strings.original(row.entry.originalName))
    }.joinToString(", ")
    // Dimmed colour for the caption, the protected dash and the eye icon.
    val dimColor = if (focused) ForgeCinematicColors.textOnFocus.copy(alpha = 0.66f) else ForgeCinematicColors.text3
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight)
            .onFocusChanged {
                // Besides the caller's modifier, which also records focus, the row reports focus
                // through onFocused.
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clip(shape)
            .background(
                when {
                    focused -> ForgeCinematicColors.focus
                    // A pending change is marked by colour as well as by the tag.
                    row.changed -> ForgeCinematicColors.accentSoft
                    else -> Color.Transparent
                },
            )
            .then(
                if (row.changed && !focused) {
                    Modifier.border(1.dp, ForgeCinematicColors.accent.copy(alpha = 0.6f), shape)
                } else {
                    Modifier
                },
            )
            .semantics {
                // The joined status list is read as the row's state, for example "will lock,
                // hidden".
                stateDescription = status
            }
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = RowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(GlyphSlot), contentAlignment = Alignment.Center) {
            when {
                row.isProtected -> {
                    // A dash, not a padlock, for a row that cannot be managed.
                    Box(
                        modifier = Modifier
                            .size(width = 10.dp, height = 2.dp)
                            .background(color = dimColor, shape = RoundedCornerShape(1.dp)),
                    )
                }
                else -> {
                    // The padlock shows the desired state, closed and gold for a lock, open and
                    // grey otherwise, so a staged toggle shows at once.
                    val shown = if (row.desiredLocked) ForgeCinematicColors.gold else ForgeCinematicColors.text3
                    ForgeGlyphPadlock(
                        open = !row.desiredLocked,
                        tint = if (focused) ForgeCinematicColors.textOnFocus else shown,
                    )
                }
            }
        }
        Spacer(Modifier.width(GlyphGap))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            // The name is dimmed for protected or hidden rows unless the row is focused.
            Text(
                text = name,
                style = ForgeCinematicType.titleM.copy(
                    color = when {
                        focused -> ForgeCinematicColors.textOnFocus
                        !row.isProtected && !row.hidden -> ForgeCinematicColors.text1
                        else -> ForgeCinematicColors.text3
                    },
                    fontSize = 15.sp,
                    lineHeight = 18.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val caption = when {
                row.isProtected -> strings.protectedCaption
                // The provider's own name, when the channel is renamed.
                row.renamed -> strings.original(row.entry.originalName)
                else -> null
            }
            if (caption != null) {
                Text(
                    text = caption,
                    style = ForgeCinematicType.caption.copy(
                        color = dimColor,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Trailing tags: hidden gets an eye and a tag, renamed gets a tag, and then a state tag.
        // An unchanged, unlocked row gets no state tag, though its status text still says
        // unlocked.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (row.hidden) {
                ForgeTvEyeIcon(
                    closed = true,
                    tint = dimColor,
                    iconSize = 14.dp,
                )
                LockTag(
                    strings.hiddenTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text3,
                )
            }
            if (row.renamed) {
                LockTag(
                    strings.renamedTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.accent,
                )
            }
            when {
                row.isProtected -> {
                    // No tag: the caption already says it.
                }
                // A pending change shows its direction in accent colour, taking the place of the
                // locked tag.
                row.changed -> LockTag(
                    if (row.desiredLocked) strings.willLock else strings.willUnlock,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.accent,
                )
                row.locked -> LockTag(
                    strings.lockedTag,
                    if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.gold,
                )
            }
        }
    }
}

// Accessors for the lock row's focus state.
private fun readLockRowFocus(state: MutableState<Boolean>): Boolean = state.value
private fun writeLockRowFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Tracks the lock row's focus and fires the callback whenever it gains focus.
private fun onLockRowFocusChanged(set: () -> Unit, isFocused: MutableState<Boolean>, focusState: FocusState) {
    val focused = focusState.isFocused
    writeLockRowFocus(isFocused, focused)
    if (focused) set()
}

/**
 * Uppercase label in a thin rounded border tinted with the same colour at 45% opacity.
 */
@Composable
private fun LockTag(text: String, color: Color) {
    Text(
        text.uppercase(),
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = color, fontSize = 10.sp)
    )
}

// Hint bar for the lock screen: optional feedback on the left, bordered key hints on the right.
@Composable
private fun LockHintBar(
    feedback: String?,
    strings: LockStrings,
    showSave: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A feedback message takes the free width with a check glyph; without one, a spacer pushes
        // the key hints to the right.
        if (feedback != null) {
            ForgeGlyphCheck(tint = ForgeCinematicColors.success, size = 14.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                feedback,
                modifier = Modifier.weight(1f),
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops the Save hint when saving is not possible, leaving three hints
            // instead of four.
            listOfNotNull(
                "OK" to strings.hintToggle,
                "◀" to strings.hintFilters,
                ("▶" to strings.save).takeIf { showSave },
                strings.keyBack to strings.hintExit
            ).forEach { (key, label) ->
                val tint = ForgeCinematicColors.text2
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        key,
                        modifier = Modifier
                            .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        maxLines = 1,
                        style = ForgeCinematicType.tag.copy(color = tint, fontSize = 10.sp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(label, maxLines = 1, style = ForgeCinematicType.caption.copy(color = tint))
                }
            }
        }
    }
}

/**
 * Bottom bar with the pending summary and the Cancel and Save buttons, with explicit focus
 * neighbours for D-pad movement.
 */
@Composable
private fun LockActionBar(
    actions: ForgeLockActions,
    strings: LockStrings,
    cancelFocus: FocusRequester,
    saveFocus: FocusRequester,
    leftFocus: FocusRequester,
    onUp: () -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ForgeCinematicColors.surface1, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .onPreviewKeyEvent { event -> if (event.isKeyDown(android.view.KeyEvent.KEYCODE_DPAD_UP)) { onUp(); true } else false },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PendingState(actions.pending, strings)
        Spacer(Modifier.weight(1f))
        ForgeCinematicSecondaryButton(
            stringResource(R.string.action_cancel),
            onCancel,
            Modifier
                .focusRequester(cancelFocus)
                .focusProperties { left = leftFocus; right = saveFocus },
            enabled = actions.canCancel
        )
        Spacer(Modifier.width(12.dp))
        ForgeCinematicPrimaryButton(
            strings.save,
            onSave,
            Modifier
                .focusRequester(saveFocus)
                .focusProperties { left = if (actions.canCancel) cancelFocus else leftFocus; right = FocusRequester.Cancel },
            enabled = actions.canSave
        )
    }
}

/**
 * Centers a status message in the list area, wrapped within 460 dp.
 */
@Composable
private fun LockCenterMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text,
            Modifier.width(460.dp),
            textAlign = TextAlign.Center,
            style = ForgeCinematicType.body
        )
    }
}

/**
 * Le cadenas de l'écran, en deux formes seulement : fermé ou ouvert. Ouvert, l'arceau se soulève d'un
 * coup entier ; fermé, une serrure est tracée dans le corps.
 */
@Composable
internal fun ForgeGlyphPadlock(
    open: Boolean,
    tint: Color,
    size: Dp = 15.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.size(size),
        onDraw = remember(open, tint) {
            {
                // Stroke width in pixels; every other coordinate is a fraction of the canvas width
                // w and height h.
                val stroke = 1.6.dp.toPx()
                val w = this.size.width
                val h = this.size.height
                // Le corps, centré.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.18f, h * 0.46f),
                    size = Size(w * 0.64f, h * 0.46f),
                    cornerRadius = CornerRadius(2.dp.toPx()),
                    style = Stroke(stroke),
                )
                // L'arceau : un demi-cercle.
                // Ouvert, il est soulevé d'un coup entier et une jambe droite est tracée.
                val lift = if (open) h * 0.10f else 0f
                // The top half of an ellipse. Closed, with h = 100, its ends sit at y 38 and x
                // 0.32w and 0.68w, while the body starts at y 46.
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.32f, h * 0.10f - lift),
                    size = Size(w * 0.36f, h * 0.56f),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                // Open, the leg starts at the lifted arc's right end, 0.38h − 0.10h, and runs to
                // 0.30h; at h = 100 that is y 28 to 30.
                if (open) {
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.68f, h * 0.38f - lift),
                        end = Offset(w * 0.68f, h * 0.30f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                } else {
                    // La serrure du corps.
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.5f, h * 0.62f),
                        end = Offset(w * 0.5f, h * 0.76f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round,
                    )
                }
            }
        },
    )
}

/**
 * Le nom affiché d'une ligne : une catégorie virtuelle prend son libellé traduit quand il existe,
 * les autres gardent leur nom.
 */
private fun ForgeLockRow.displayName(
    catalog: CategoryCatalog,
    strings: LockStrings,
): String {
    if (entry.isVirtual) {
        // The label is looked up by catalog and row id; a row id with no label keeps its own name.
        val label = forgeCategoryVirtualLabel(catalog, id)
        return label?.let { strings.virtual(it) } ?: name
    }
    return name
}

/**
 * Le dictionnaire de l'écran, lu dans les ressources de l'application.
 */
@Composable
@ReadOnlyComposable
private fun rememberLockStrings(): LockStrings {
    // Local helper that shortens each resource read; marked read-only because it only reads
    // resources.
    @Composable
    @ReadOnlyComposable
    fun s(@StringRes id: Int): String = stringResource(id)
    // The filters, sections and virtualLabels lists carry no keys, only positions, so an entry's
    // place in its list is part of its meaning.
    return LockStrings(
        eyebrow = s(R.string.parental_eyebrow),
        title = s(R.string.parental_lock_title),
        catalogHeader = s(R.string.category_manager_catalog_header),
        filterHeader = s(R.string.category_manager_filter_header),
        batchHeader = s(R.string.parental_lock_batch_header),
        statusHeader = s(R.string.category_manager_status_header),
        filters = listOf(
            s(R.string.category_manager_filter_all),
            s(R.string.parental_lock_filter_locked),
            s(R.string.parental_lock_filter_unlocked),
        ),
        sections = listOf(
            s(R.string.category_manager_section_protected),
            s(R.string.category_manager_section_visible),
            s(R.string.category_manager_section_hidden),
        ),
        virtualLabels = listOf(
            s(R.string.live_category_all),
            s(R.string.catalog_category_all_movies),
            s(R.string.catalog_category_all_series),
            s(R.string.nav_favorites),
            s(R.string.live_category_recent),
            s(R.string.nav_continue_watching),
            s(R.string.catalog_category_watched),
        ),
        search = s(R.string.category_manager_search),
        loading = s(R.string.parental_loading),
        unavailable = s(R.string.parental_failure_unavailable),
        notEnabled = s(R.string.parental_lock_not_enabled),
        catalogLoading = s(R.string.category_catalog_loading),
        catalogFailed = s(R.string.parental_lock_catalog_failed),
        protectedCaption = s(R.string.parental_lock_protected_caption),
        protectedHint = s(R.string.parental_lock_protected_hint),
        lockedTag = s(R.string.parental_lock_tag_locked),
        unlockedTag = s(R.string.parental_lock_tag_unlocked),
        hiddenTag = s(R.string.category_manager_filter_hidden),
        renamedTag = s(R.string.category_manager_tag_renamed),
        willLock = s(R.string.parental_lock_tag_will_lock),
        willUnlock = s(R.string.parental_lock_tag_will_unlock),
        originalFormat = s(R.string.category_manager_original_name),
        lockShown = s(R.string.parental_lock_shown),
        unlockShown = s(R.string.parental_unlock_shown),
        noPending = s(R.string.parental_lock_no_pending),
        save = s(R.string.parental_lock_save),
        discard = s(R.string.parental_lock_discard),
        keepEditing = s(R.string.parental_lock_keep_editing),
        discardTitle = s(R.string.parental_lock_discard_title),
        discardMessage = s(R.string.parental_lock_discard_message),
        saveTitle = s(R.string.parental_lock_save_title),
        saved = s(R.string.parental_lock_feedback_saved),
        partial = s(R.string.parental_lock_feedback_partial),
        notSaved = s(R.string.parental_lock_feedback_not_saved),
        hintToggle = s(R.string.parental_lock_hint_toggle),
        hintFilters = s(R.string.category_manager_hint_filters),
        hintExit = s(R.string.category_manager_hint_exit),
        keyBack = s(R.string.category_manager_key_back),
        emptyCatalog = s(R.string.category_manager_empty_catalog),
        emptySearch = s(R.string.category_manager_empty_search),
        emptyLocked = s(R.string.parental_lock_empty_locked),
        emptyUnlocked = s(R.string.parental_lock_empty_unlocked),
    )
}

/**
 * Compares the underlying Android event's action and key code; the action bar uses it to catch a
 * D-pad up press.
 */
private fun KeyEvent.isKeyDown(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode

/**
 * Column titles over the list: the catalog name starts after the glyph slot and gap so it sits
 * above the row names, and the status title sits at the right edge above the tags, with a 1 dp
 * rule underneath.
 */
@Composable
private fun LockTableHeader(catalogLabel: String, strings: LockStrings) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding)
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(modifier = Modifier.width(GlyphSlot + GlyphGap))
            Text(
                text = catalogLabel.uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = strings.statusHeader.uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                maxLines = 1
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

/**
 * Section title, its row count and a rule that fills the remaining width, inset like the rows
 * below it.
 */
@Composable
private fun LockSectionHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(start = RowPadding, top = 10.dp, end = RowPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title.uppercase(),
            style = ForgeCinematicType.eyebrow.copy(fontSize = 10.sp),
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = count.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

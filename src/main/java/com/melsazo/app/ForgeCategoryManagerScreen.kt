/*
 * Renders a TV category manager for one connection, where the user reorders, pins, hides, renames
 * and restores the categories of each catalog. The entry composable shows either an empty screen
 * or CategoryManagerContent. That content observes stored preferences through the gateway and
 * turns them into rows, counts, filtered rows and list items beside an index column of catalogs,
 * filters and reset actions. Edits are written through the gateway and come back through the
 * observed flow; a move instead stays a local preview session until OK replays its steps. Focus
 * moves through a generation counter, a pending-focus record and frame waits, so each request
 * lands after the list has recomposed.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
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
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * How long a feedback message stays in the hint bar before the timer effect clears it; a newer
 * message restarts the full three seconds.
 */
private const val FeedbackMs = 3_000L

private const val MaxAliasLength = 80

/**
 * How long a pending-focus record waits for the shown ids to change after a write. After this the
 * record is dropped, so a later, unrelated list change cannot move focus.
 */
private const val PendingFocusTimeoutMs = 600L

/**
 * Fixed width of the left index column that holds the catalogs, filters and reset actions; the
 * rows below size the index rows and the category rows.
 */
private val IndexWidth = 236.dp
private val IndexRowHeight = 36.dp
private val RowHeight = 46.dp
private val RowPadding = 12.dp

/**
 * Shared by TableHeader and CategoryRow so the header labels sit over the matching row columns;
 * TableHeader shows the sum that keeps the name column aligned.
 */
private val PositionWidth = 30.dp
private val GlyphSlot = 18.dp
private val GlyphGap = 12.dp

/**
 * Cinematic category manager. Shows an empty-catalog screen when there are no sources,
 * otherwise the manager content for the given connection.
 */
@Composable
fun ForgeCinematicCategoryManager(
    connectionId: ConnectionId,
    connectionName: String,
    sources: List<ForgeCategoryManagerSource>,
    preferences: ForgeCategoryPreferencesGateway,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialCatalog: CategoryCatalog? = null,
    initialCategoryId: String? = null,
) {
    // The reduce-motion flag from the general preferences goes to the theme, so the empty screen
    // and the manager both follow it.
    val general = LocalForgeGeneralPreferences.current
    ForgeTvCinematicTheme(reduceMotion = general.reduceMotion) {
        // With no sources there is nothing to select, and CategoryManagerContent reads
        // sources.first(), so the empty screen has to take this branch.
        if (sources.isEmpty()) {
            ManagerEmptyCatalogs(connectionName, onBack, modifier)
        } else {
            CategoryManagerContent(
                connectionId,
                connectionName,
                sources,
                preferences,
                onBack,
                modifier,
                initialCatalog,
                initialCategoryId,
            )
        }
    }
}

/**
 * Owns every piece of screen state: the selected catalog, filter and query, the observed
 * preferences, an optional move session, the open menu, rename and confirm dialogs, and the focus
 * bookkeeping. Data flows from persisted or preview preferences to rows, then to counts and
 * filtered rows, then to list items with section headers. Writes run in the remembered coroutine
 * scope and report through feedback. The list changes when the gateway's flow emits again, not
 * when a write returns.
 */
@Composable
private fun CategoryManagerContent(
    connectionId: ConnectionId,
    connectionName: String,
    sources: List<ForgeCategoryManagerSource>,
    gateway: ForgeCategoryPreferencesGateway,
    onBack: () -> Unit,
    modifier: Modifier,
    initialCatalog: CategoryCatalog?,
    initialCategoryId: String?,
) {
    val colors = ForgeCinematicColors
    val scope = rememberCoroutineScope()
    // The catalog is saved by its enum name so it survives recreation. It is keyed on
    // connectionId, so a different connection starts over. The first pick is the source whose
    // catalog equals initialCatalog, else the first source.
    var sourceName by rememberSaveable(connectionId) {
        mutableStateOf((sources.firstOrNull { it.catalog == initialCatalog } ?: sources.first()).catalog.name)
    }
    // If the saved name is no longer among the sources, the first source is used, so a source is
    // always found while sources is non-empty.
    val source = sources.firstOrNull { it.catalog.name == sourceName } ?: sources.first()
    val catalog = source.catalog
    // Keyed on connection and catalog. Every remember(categoryScope) below therefore resets on a
    // catalog switch: the move session, the saving flag, the focused row, pending focus and the
    // open menu and dialogs.
    val categoryScope = remember(connectionId, catalog) {
        CategoryScope(connectionId, catalog)
    }
    // The flow is created once per gateway and scope. The value is null until the first emission,
    // and the UI treats null as loading.
    val persisted by remember(gateway, categoryScope) { gateway.observe(categoryScope) }
        .collectAsState(initial = null)
    // Stored as the enum name so rememberSaveable can keep it; valueOf maps it back to the filter
    // on every composition.
    var filterName by rememberSaveable { mutableStateOf("All") }
    val filter = ForgeCategoryFilter.valueOf(filterName)
    // Keyed on sourceName, so switching catalog clears the search text.
    var query by rememberSaveable(sourceName) { mutableStateOf("") }
    // A non-null session means a move is in progress. Its preview replaces the stored preferences
    // for display until the move is saved or cancelled.
    var move by remember(categoryScope) { mutableStateOf<ForgeCategoryMoveSession?>(null) }
    var saving by remember(categoryScope) { mutableStateOf(false) }
    // While moving, the rows come from the session's preview, so each arrow press reorders the
    // list on screen without writing anything.
    val effectivePreferences = move?.preview ?: persisted
    // Empty while preferences are loading; the list area shows the loading message in that case
    // rather than the empty one.
    val rows = remember(effectivePreferences, source) {
        effectivePreferences?.let { forgeCategoryRows(it, source.categories) } ?: emptyList()
    }
    // Counts come from all rows, not the filtered ones, so the numbers beside the filters do not
    // change while a search is typed.
    val counts = remember(rows) { forgeCategoryCounts(rows) }
    val visibleRows = remember(rows, filter, query) {
        forgeFilterCategoryRows(rows, filter, query)
    }
    // The ids in display order. Focus code compares this list by value, so any change in
    // membership or order counts as a change.
    val shownIds = remember(visibleRows) { visibleRows.map { it.id } }
    // Recomputed only when the visible rows change; the focus effect searches this list, headers
    // included, to find a row's lazy-list index.
    val listItems = remember(visibleRows) { managerListItems(visibleRows) }
    // A new LazyListState for each catalog and filter, so switching either one starts the list at
    // the top.
    val listState = remember(categoryScope, filter) { LazyListState() }
    // One requester per category id. getOrPut creates it when a row first composes, and it is then
    // reused across recompositions and scrolling.
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    val searchFocus = remember { FocusRequester() }
    // Indexed by source position and rebuilt only when the number of sources changes.
    val sourceFocus = remember(sources.size) { List(sources.size) { FocusRequester() } }
    val filterFocus = remember { List(ForgeCategoryFilter.entries.size) { FocusRequester() } }
    val resetFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    // The initial category applies only when the active catalog is the initial one or no initial
    // catalog was given; otherwise the first shown row takes focus.
    var focusedId by remember(categoryScope) {
        mutableStateOf(if (catalog == initialCatalog || initialCatalog == null) initialCategoryId else null)
    }
    var pendingFocus by remember(categoryScope) { mutableStateOf<PendingFocus?>(null) }
    // focusRequestId names the row to focus. focusGeneration is bumped on each request, so the
    // effect relaunches even when the same id is requested twice in a row.
    var focusRequestId by remember { mutableStateOf<String?>(null) }
    var focusGeneration by remember { mutableIntStateOf(0) }
    // Not keyed, so the automatic first focus happens once for this screen and not again after a
    // catalog switch.
    var initialFocusDone by remember { mutableStateOf(false) }

    // Asks the list to focus the given row; the effect keyed on focusGeneration does the work.
    fun requestRowFocus(id: String) {
        focusRequestId = id
        focusGeneration += 1
    }

    // Prefers the last focused row if it is still shown, then the first shown row. With no rows,
    // focus goes to the search field, and runCatching absorbs the failure if that field is not
    // composed, as during a move when the banner replaces it.
    fun focusList() {
        val id = focusedId?.takeIf { it in shownIds } ?: shownIds.firstOrNull()
        if (id == null) {
            runCatching { searchFocus.requestFocus() }
            return
        }
        focusedId = id
        requestRowFocus(id)
    }

    // Runs on each focus request. If the target is off screen, the list scrolls so two items stay
    // above it: a row at list index 10 scrolls to 8, one at index 1 scrolls to 0. The frame wait
    // lets the row compose and attach its requester before requestFocus. An id missing from
    // listItems, for example one that was filtered out, is ignored.
    LaunchedEffect(focusGeneration) {
        val id = focusRequestId ?: return@LaunchedEffect
        val index = listItems.indexOfFirst { item ->
            item is ManagerListItem.Item && item.row.id == id
        }
        if (index < 0) return@LaunchedEffect
        if (listState.layoutInfo.visibleItemsInfo.none { item -> item.index == index }) {
            listState.scrollToItem((index - 2).coerceAtLeast(0))
        }
        withFrameNanos { }
        runCatching { rowFocus[id]?.requestFocus() }
    }

    // Keyed on whether preferences have loaded, so it fires when they first arrive. It waits one
    // frame so the list or filters exist first. With nothing shown, focus goes to the active
    // filter row instead of the list.
    LaunchedEffect(persisted != null) {
        if (persisted == null || initialFocusDone) return@LaunchedEffect
        withFrameNanos { }
        initialFocusDone = true
        if (shownIds.isEmpty()) {
            runCatching { filterFocus[filter.ordinal].requestFocus() }
        } else {
            focusList()
        }
    }

    // Resolves focus after a write changes the shown list. If shownIds still equals the snapshot
    // taken before the write, the record is kept and the effect waits for the next change.
    // Otherwise forgeCategoryFocusAfterChange gets the old and new lists, the focused id and the
    // action's policy. With no result, focus falls back to the active filter row.
    LaunchedEffect(shownIds) {
        val focus = pendingFocus ?: return@LaunchedEffect
        if (focus.before == shownIds) return@LaunchedEffect
        pendingFocus = null
        val nextId = forgeCategoryFocusAfterChange(
            focus.before,
            shownIds,
            focus.focusedId,
            focus.policy,
        )
        if (nextId != null) {
            focusedId = nextId
            requestRowFocus(nextId)
        } else {
            runCatching { filterFocus[filter.ordinal].requestFocus() }
        }
    }

    // Bumping feedbackGeneration relaunches the effect and cancels the old delay, so each new
    // message gets the full FeedbackMs. feedback is cleared only when a delay runs to the end.
    var feedback by remember { mutableStateOf<String?>(null) }
    var feedbackGeneration by remember { mutableIntStateOf(0) }
    LaunchedEffect(feedbackGeneration) {
        if (feedback != null) {
            delay(FeedbackMs)
            feedback = null
        }
    }

    // Keyed on categoryScope, so an open menu, rename dialog or confirmation is dropped when the
    // catalog changes.
    var menuId by remember(categoryScope) { mutableStateOf<String?>(null) }
    var renameId by remember(categoryScope) { mutableStateOf<String?>(null) }
    var confirm by remember(categoryScope) { mutableStateOf<ManagerConfirm?>(null) }
    val strings = rememberManagerStrings()
    val reduceMotion = LocalForgeReduceMotion.current
    val sourceLabel = stringResource(catalog.labelRes())

    // Drops the preview without a gateway call, so the list falls back to persisted. The call is
    // ignored while a save is in flight, because the save's own completion clears the session.
    // Focus returns to the row that was moving.
    fun cancelMove() {
        val current = move ?: return
        if (saving) return
        move = null
        feedback = strings.moveCancelled
        feedbackGeneration += 1
        requestRowFocus(current.categoryId)
    }

    // The two enabled flags are complementary, so exactly one handler is active: during a move
    // Back cancels it, otherwise Back leaves the screen.
    BackHandler(enabled = move != null) {
        cancelMove()
    }
    BackHandler(enabled = move == null) {
        onBack()
    }

    // A snapshot of move for drawing. The list's key handler reads move itself, so it sees a step
    // made by an earlier key press even before recomposition.
    val session = move
    Box(
        modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // A soft accent glow centred on the top-left corner, laid over the plain background.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        0f to colors.accent.copy(alpha = 0.07f),
                        1f to Color.Transparent,
                        center = Offset.Zero,
                        radius = 1_400f,
                    ),
                ),
        )
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 40.dp, top = 36.dp, end = 48.dp, bottom = 24.dp),
        ) {
            // The index column dims while a move runs. Right sends focus into the list only when
            // no move is active; every other key passes through to normal focus handling.
            Column(
                Modifier
                    .width(IndexWidth)
                    .fillMaxHeight()
                    .alpha(if (session != null) 0.45f else 1f)
                    .onPreviewKeyEvent { event ->
                        if (session == null && event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                            focusList()
                            true
                        } else {
                            false
                        }
                    },
            ) {
                Text(strings.eyebrow.uppercase(), maxLines = 1, style = ForgeCinematicType.eyebrow)
                Spacer(Modifier.height(6.dp))
                Text(
                    strings.title,
                    maxLines = 1,
                    style = ForgeCinematicType.headline.copy(fontSize = 30.sp, lineHeight = 34.sp),
                )
                Text(
                    connectionName,
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(14.dp))
                IndexLabel(strings.catalogHeader)
                // The selected catalog shows the total row count as its trailing text; the other
                // catalogs show none.
                sources.forEachIndexed { index, item ->
                    val selected = item.catalog == catalog
                    IndexRow(
                        label = stringResource(item.catalog.labelRes()),
                        trailing = if (selected) counts.all.toString() else null,
                        selected = selected,
                        onClick = {
                            if (!selected) {
                                // Switching catalog clears the focus target and any pending focus,
                                // because those ids belong to the old catalog's list.
                                sourceName = item.catalog.name
                                focusedId = null
                                pendingFocus = null
                            }
                        },
                        modifier = Modifier.focusRequester(sourceFocus[index]),
                    )
                }
                Spacer(Modifier.height(12.dp))
                IndexLabel(strings.filterHeader)
                // Each filter row shows its own count and owns a requester indexed by ordinal.
                // Other handlers use that requester to send focus back to the active filter.
                ForgeCategoryFilter.entries.forEach { item ->
                    IndexRow(
                        label = strings.filter(item),
                        trailing = counts[item].toString(),
                        selected = item == filter,
                        onClick = { filterName = item.name },
                        modifier = Modifier.focusRequester(filterFocus[item.ordinal]),
                    )
                }
                // Pushes the order state and the two reset actions to the bottom of the column.
                Spacer(Modifier.weight(1f))
                // A custom order means the stored preferences hold a non-empty order list; while
                // loading, the provider order is shown.
                OrderState(persisted?.order?.isNotEmpty() == true, strings)
                Spacer(Modifier.height(8.dp))
                // Enabled only when a custom order is stored, the same test OrderState uses.
                IndexRow(
                    label = strings.resetOrder,
                    trailing = null,
                    selected = false,
                    onClick = { confirm = ManagerConfirm.ResetOrder },
                    modifier = Modifier.focusRequester(resetFocus),
                    enabled = persisted?.order?.isNotEmpty() == true,
                )
                // Enabled only after loading, and only when the stored preferences differ from a
                // default CategoryPreferences, which is when something has been changed.
                IndexRow(
                    label = strings.restoreAll,
                    trailing = null,
                    selected = false,
                    onClick = { confirm = ManagerConfirm.RestoreAll },
                    modifier = Modifier.focusRequester(restoreFocus),
                    enabled = persisted != null && persisted != CategoryPreferences(),
                    danger = true,
                )
            }
            Spacer(Modifier.width(36.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // During a move, the search field and count give way to the move banner.
                    if (session == null) {
                        // The field's identity includes the catalog's storage key, so each catalog
                        // gets its own field. Up is cancelled, and moving down enters the list
                        // through focusList.
                        ForgeTvSearchField(
                            query,
                            { query = it },
                            strings.search,
                            "category-manager-${catalog.storageKey}",
                            searchFocus,
                            FocusRequester.Cancel,
                            filterFocus[filter.ordinal],
                            onFocused = {},
                            onMoveDown = { focusList() },
                            modifier = Modifier.weight(1f).height(44.dp),
                            cinematic = true,
                            leadingIcon = { ForgeGlyphSearch(colors.text3, size = 14.dp) },
                        )
                        Spacer(Modifier.width(16.dp))
                        // Protected rows are left out of the count. The same number picks the
                        // plural form and fills the text, so 5 shown non-protected rows give the
                        // form for 5.
                        Text(
                            pluralStringResource(
                                R.plurals.category_manager_count,
                                visibleRows.count { !it.isProtected },
                                visibleRows.count { !it.isProtected },
                            ),
                            maxLines = 1,
                            style = ForgeCinematicType.caption.copy(color = colors.text2),
                        )
                    } else {
                        MoveBanner(session, rows, strings)
                    }
                }
                Spacer(Modifier.height(12.dp))
                TableHeader(sourceLabel, strings)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Loading wins over empty, so the empty message appears only after preferences
                    // arrive. Its text depends on the filter, on whether a search is typed, and on
                    // whether every category of the source is virtual.
                    when {
                        persisted == null -> CenterMessage(strings.loading)
                        visibleRows.isEmpty() -> CenterMessage(
                            strings.empty(
                                filter,
                                query.isNotBlank(),
                                source.categories.all { category -> category.isVirtual },
                            ),
                        )
                        else -> LazyColumn(
                            Modifier
                                .fillMaxSize()
                                .onPreviewKeyEvent { event ->
                                    val current = move
                                    // Key order matters. Non-KeyDown events pass through. Without
                                    // a move, only Left is taken, sending focus to the active
                                    // filter. While a save is in flight every key is swallowed so
                                    // the preview cannot change under it. Up and Down step the
                                    // moving row by one; a press at the edge of its group
                                    // leaves the session unchanged.
                                    when {
                                        event.type != KeyEventType.KeyDown -> false
                                        current == null -> if (event.key == Key.DirectionLeft) {
                                            runCatching { filterFocus[filter.ordinal].requestFocus() }
                                            true
                                        } else {
                                            false
                                        }
                                        saving -> true
                                        event.key == Key.DirectionUp -> {
                                            move = current.step(CategoryMove.Up)
                                            true
                                        }
                                        event.key == Key.DirectionDown -> {
                                            move = current.step(CategoryMove.Down)
                                            true
                                        }
                                        event.key == Key.Enter || event.key == Key.DirectionCenter -> {
                                            // Set before launching, so the handler swallows every
                                            // later key until the coroutine finishes.
                                            saving = true
                                            scope.launch {
                                                // The recorded steps are replayed on the same
                                                // category list the preview was built from.
                                                val result = runCatching {
                                                    // If the moving id is not in management, first
                                                    // throws inside runCatching, and the save is
                                                    // reported as failed.
                                                    val entry = current.management.first { it.id == current.categoryId }
                                                    current.steps.forEach { step ->
                                                        gateway.move(categoryScope, current.management, entry, step)
                                                    }
                                                }
                                                // The session is cleared whether or not the save
                                                // succeeded, so after a failure the list shows the
                                                // stored order again. Focus then returns to the
                                                // moved row.
                                                move = null
                                                saving = false
                                                feedback = if (result.isSuccess) strings.orderSaved else strings.saveFailed
                                                feedbackGeneration += 1
                                                requestRowFocus(current.categoryId)
                                            }
                                            true
                                        }
                                        else -> false
                                    }
                                },
                            state = listState,
                        ) {
                            // Headers use content type 0 and rows use 1, so the lazy list reuses
                            // compositions only between items of the same kind;
                            // ManagerListItem.key keeps each item stable.
                            items(
                                listItems,
                                key = { it.key },
                                contentType = { if (it !is ManagerListItem.Header) 1 else 0 },
                            ) { item ->
                                when (item) {
                                    is ManagerListItem.Header -> SectionHeader(strings.section(item.section), item.count)
                                    is ManagerListItem.Item -> {
                                        val row = item.row
                                        // Only the session's row is drawn as moving, and every
                                        // other row is dimmed while a session exists.
                                        CategoryRow(
                                            row = row,
                                            catalog = catalog,
                                            strings = strings,
                                            moving = session?.categoryId == row.id,
                                            dimmed = session != null && session.categoryId != row.id,
                                            onFocused = { focusedId = row.id },
                                            onClick = {
                                                if (move == null) {
                                                    // Clicks during a move do nothing, since OK is taken
                                                    // by the key handler above. Protected rows open no
                                                    // menu and only show a hint.
                                                    if (row.isProtected) {
                                                        feedback = strings.protectedHint
                                                        feedbackGeneration += 1
                                                    } else {
                                                        menuId = row.id
                                                    }
                                                }
                                            },
                                            modifier = Modifier.focusRequester(
                                                rowFocus.getOrPut(row.id) { FocusRequester() },
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                HintBar(session != null, feedback, strings)
            }
        }
    }

    // Looked up in the current rows on each composition, so the menu closes if its row disappears,
    // and its actions follow the row's latest state.
    val menuRow = menuId?.let { id -> rows.firstOrNull { it.id == id } }
    if (menuRow != null) {
        // The offered actions depend on the row and the whole row list. Their order is the menu's
        // order.
        val actions = forgeCategoryActions(menuRow, rows)
        // Header tags for the menu, in the order pinned, hidden, renamed; a row can carry all
        // three.
        val tags = buildList {
            if (menuRow.pinned) add(strings.filter(ForgeCategoryFilter.Pinned))
            if (menuRow.hidden) add(strings.filter(ForgeCategoryFilter.Hidden))
            if (menuRow.renamed) add(strings.renamedTag)
        }
        ForgeCinematicActionMenu(
            "${strings.menuEyebrow} \u00b7 $sourceLabel",
            menuRow.displayName(catalog, strings),
            "category-menu:${menuRow.id}",
            TvContextMenuInputState.Armed,
            {
                // Dismissing the menu returns focus to the row it was opened from.
                menuId = null
                requestRowFocus(menuRow.id)
            },
            actions.map { action ->
                ForgeCinematicMenuAction(
                    strings.action(action),
                    {
                        menuId = null
                        when (action) {
                            // Rename only opens the dialog; the write happens in the dialog's save
                            // callback.
                            ForgeCategoryAction.Rename -> renameId = menuRow.id
                            ForgeCategoryAction.Move -> {
                                val current = persisted
                                // Moving is refused while a save is running. The search is cleared
                                // first, so the move starts from the stored preferences and the
                                // full category list, not from the filtered rows.
                                if (current != null && !saving) {
                                    query = ""
                                    move = forgeStartCategoryMove(current, source.categories, menuRow.id)
                                    requestRowFocus(menuRow.id)
                                }
                            }
                            else -> scope.launch {
                                // Snapshots shownIds before the write, together with the row and
                                // this action's focus policy. For example, if hiding the row drops
                                // it from the shown list, the flow's next emission changes
                                // shownIds, and the effect keyed on it moves focus by the policy.
                                val pending = PendingFocus(shownIds, menuRow.id, forgeCategoryFocusPolicy(action))
                                pendingFocus = pending
                                focusedId = menuRow.id
                                val result = runCatching {
                                    when (action) {
                                        ForgeCategoryAction.RestoreName -> gateway.restoreName(categoryScope, menuRow.entry)
                                        ForgeCategoryAction.Pin -> gateway.setPinned(categoryScope, menuRow.entry, true)
                                        ForgeCategoryAction.Unpin -> gateway.setPinned(categoryScope, menuRow.entry, false)
                                        ForgeCategoryAction.Hide -> gateway.setHidden(categoryScope, menuRow.entry, true)
                                        ForgeCategoryAction.Restore -> gateway.setHidden(categoryScope, menuRow.entry, false)
                                        // Rename and Move are handled above.
                                        ForgeCategoryAction.Rename, ForgeCategoryAction.Move -> Unit
                                    }
                                }
                                // Only a failure sets feedback here; success shows through the
                                // changed row.
                                if (result.isFailure) {
                                    feedback = strings.saveFailed
                                    feedbackGeneration += 1
                                }
                                // After the timeout, the record is dropped only if it is still the
                                // one set here; the identity check keeps a newer action's record
                                // alive.
                                delay(PendingFocusTimeoutMs)
                                if (pendingFocus === pending) pendingFocus = null
                            }
                        }
                    },
                    { tint -> ActionGlyph(action, tint) },
                )
            },
            if (menuRow.renamed) strings.original(menuRow.entry.originalName) else null,
            tags,
        )
    }

    // The same lookup as the menu, so the dialog closes if its row disappears.
    val renameRow = renameId?.let { id -> rows.firstOrNull { it.id == id } }
    if (renameRow != null) {
        RenameDialog(
            renameRow,
            renameRow.name,
            strings,
            {
                // Cancelling returns focus to the row being renamed.
                renameId = null
                requestRowFocus(renameRow.id)
            },
            { name ->
                renameId = null
                // renameId was cleared first, so the dialog closes at once while the write runs.
                scope.launch {
                    val pending = PendingFocus(shownIds, renameRow.id, forgeCategoryFocusPolicy(ForgeCategoryAction.Rename))
                    pendingFocus = pending
                    focusedId = renameRow.id
                    // The name is the value already checked by the dialog. On success the feedback
                    // includes it.
                    val result = runCatching { gateway.rename(categoryScope, renameRow.entry, name) }
                    feedback = if (result.isSuccess) strings.renamed(name) else strings.saveFailed
                    feedbackGeneration += 1
                    // Focus is requested right after the write as well as through the pending
                    // record, so it returns to the row even when the shown list does not change.
                    requestRowFocus(renameRow.id)
                    delay(PendingFocusTimeoutMs)
                    if (pendingFocus === pending) pendingFocus = null
                }
            },
        )
    }

    // Each confirmation runs its gateway call, reports success or failure, waits one frame for the
    // dialog to leave, then focuses the active filter row. Cancelling returns focus to the button
    // that opened the dialog, or to the active filter if that requester is not attached.
    when (confirm) {
        ManagerConfirm.ResetOrder -> SettingConfirmationDialog(
            strings.resetOrderTitle,
            stringResource(R.string.category_manager_reset_order_message, sourceLabel),
            strings.resetOrder,
            {
                confirm = null
                scope.launch {
                    val result = runCatching { gateway.resetOrder(categoryScope) }
                    feedback = if (result.isSuccess) strings.orderReset else strings.saveFailed
                    feedbackGeneration += 1
                    // Waits one frame so the dialog is gone before focus is requested.
                    withFrameNanos { }
                    runCatching { filterFocus[filter.ordinal].requestFocus() }
                }
            },
            {
                confirm = null
                scope.launch {
                    withFrameNanos { }
                    runCatching { resetFocus.requestFocus() }
                        .onFailure { runCatching { filterFocus[filter.ordinal].requestFocus() } }
                }
            },
            true,
        )
        ManagerConfirm.RestoreAll -> SettingConfirmationDialog(
            strings.restoreAllTitle,
            stringResource(R.string.category_manager_restore_all_message, sourceLabel),
            strings.restoreAllConfirm,
            {
                confirm = null
                scope.launch {
                    val result = runCatching { gateway.restoreAll(categoryScope) }
                    feedback = if (result.isSuccess) strings.allRestored else strings.saveFailed
                    feedbackGeneration += 1
                    withFrameNanos { }
                    runCatching { filterFocus[filter.ordinal].requestFocus() }
                }
            },
            {
                confirm = null
                scope.launch {
                    withFrameNanos { }
                    runCatching { restoreFocus.requestFocus() }
                        .onFailure { runCatching { filterFocus[filter.ordinal].requestFocus() } }
                }
            },
            true,
        )
        null -> Unit
    }
}

// Inserts a header with the row count before each run of rows of the same section.
private fun managerListItems(rows: List<ForgeCategoryRow>): List<ManagerListItem> {
    // Counts are taken over all rows, so a header shows its section's total. Example: sections
    // Pinned, Pinned, Visible give Header(Pinned, 2), two items, Header(Visible, 1), one item. A
    // section that appears in two separate runs gets a header before each run, both with the full
    // count.
    val counts = rows.groupingBy { it.section }.eachCount()
    return buildList {
        var previous: ForgeCategorySection? = null
        rows.forEach { row ->
            if (row.section != previous) {
                previous = row.section
                add(ManagerListItem.Header(row.section, counts.getOrElse(row.section) { 0 }))
            }
            add(ManagerListItem.Item(row))
        }
    }
}

@Composable
private fun IndexLabel(text: String) {
    // Inset by the same 12dp as the IndexRow content padding, so labels start where the rows'
    // markers start.
    Text(
        text = text.uppercase(),
        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
        maxLines = 1,
        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
    )
}

/**
 * One clickable row of the index column. Its own focus flag drives the colors. Disabled rows are
 * drawn at 38% opacity and their click is turned off.
 */
@Composable
private fun IndexRow(
    label: String,
    trailing: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val c = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // The label color goes by priority, focused then selected then danger, so a focused danger row
    // uses the on-focus color.
    val labelColor = when {
        focused -> c.textOnFocus
        selected -> c.accent
        danger -> c.danger
        else -> c.text1
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IndexRowHeight)
            .alpha(if (enabled) 1f else 0.38f)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    // The fill is the focus color when focused and the soft accent when only
                    // selected.
                    focused -> c.focus
                    selected -> c.accentSoft
                    else -> Color.Transparent
                },
            )
            .semantics { if (selected) this.selected = true }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection is quiet: a slim accent marker plus tinted text.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(
                    color = if (selected && !focused) c.accent else Color.Transparent,
                    shape = RoundedCornerShape(2.dp),
                ),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            style = ForgeCinematicType.label.copy(color = labelColor, fontSize = 14.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // A null trailing value leaves only the label, which fills the width through its weight.
        if (trailing != null) {
            Text(
                text = trailing,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) c.textOnFocus.copy(alpha = 0.7f) else c.text3,
                ),
                maxLines = 1,
            )
        }
    }
}

/**
 * A small dot plus a label. The dot is accent for a custom order and muted for the provider order.
 */
@Composable
private fun OrderState(custom: Boolean, strings: ManagerStrings) {
    Row(
        modifier = Modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(
                    color = if (custom) ForgeCinematicColors.accent else ForgeCinematicColors.text3,
                    shape = RoundedCornerShape(3.dp),
                ),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (custom) strings.orderCustom else strings.orderProvider,
            style = ForgeCinematicType.caption,
            maxLines = 1,
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════
// Eyebrow row — column labels + hairline
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun TableHeader(catalogLabel: String, strings: ManagerStrings) {
    val labelStyle = ForgeCinematicType.tag.copy(
        color = ForgeCinematicColors.text3, fontSize = 10.sp
    )
    // The name column starts at the same place in header and rows: 12dp padding + 30dp position +
    // 42dp spacer = 84dp here, and 12 + 30 + 12 gap + 18 slot + 12 gap = 84dp in CategoryRow.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding)
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // "#" is end-aligned within the position column.
            Text("#", style = labelStyle, textAlign = TextAlign.End,
                 modifier = Modifier.width(PositionWidth))
            // Spacer covers the glyph slot and the gaps on both sides of it.
            Spacer(Modifier.width(GlyphSlot + GlyphGap + GlyphGap))
            // Catalog label over the names column.
            Text(catalogLabel.uppercase(), style = labelStyle, modifier = Modifier.weight(1f), maxLines = 1)
            // Status column label.
            Text(strings.statusHeader.uppercase(), style = labelStyle, maxLines = 1)
        }
        // A 1dp hairline under the column labels.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════
// Section header — title, count and hairline
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun SectionHeader(title: String, count: Int) {
    // 32dp tall with 10dp top padding, so the title sits in the lower 22dp and the header stands
    // apart from the row above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(start = RowPadding, end = RowPadding, top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Title in eyebrow style
        Text(
            text = title.uppercase(),
            style = ForgeCinematicType.eyebrow.copy(fontSize = 10.sp),
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        // Count in caption style
        Text(
            text = count.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
            maxLines = 1
        )
        Spacer(Modifier.width(10.dp))
        // Hairline extends to the right edge
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

/**
 * One category row: the position, a status glyph, the name with an optional caption, and either
 * state tags or move chevrons. Its focus flag is local, and gaining focus calls back to the
 * parent.
 */
@Composable
private fun CategoryRow(
    row: ForgeCategoryRow,
    catalog: CategoryCatalog,
    strings: ManagerStrings,
    moving: Boolean,
    dimmed: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val c = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // While a row is lifted, its focus styling is suppressed, so the accent look stays visible
    // even though that row holds focus.
    val isFocused = focused && !moving

    // Focused rows switch their text to the on-focus color; the lifted row uses the accent.
    val fg = when {
        isFocused -> c.textOnFocus
        moving -> c.accent
        // Hidden rows use the muted text color when neither focused nor moving.
        row.hidden -> c.text3
        else -> c.text1
    }
    val fgSub = if (isFocused) c.textOnFocus.copy(alpha = 0.66f) else c.text3
    val name = row.displayName(catalog, strings)

    // Focused rows fill with the focus color; the lifted row gets the soft accent fill and a
    // 2dp accent ring.
    val background = when {
        isFocused -> c.focus
        moving -> c.accentSoft
        else -> Color.Transparent
    }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(RowHeight)
                // Dimmed rows drop to 50% opacity.
                .alpha(if (dimmed) 0.5f else 1f)
                .onFocusChanged {
                    // hasFocus is true when the row or a child holds focus. Each time the row
                    // gains focus, the parent records it as focusedId for focusList and pending
                    // focus.
                    val nowFocused = it.hasFocus
                    focused = nowFocused
                    if (nowFocused) onFocused()
                }
                .clip(shape)
                .background(background)
                // Inset 2dp accent ring on the lifted row.
                .then(if (moving) Modifier.border(2.dp, c.accent, shape) else Modifier)
                .semantics {
                    // Announce the row's pinned / hidden / renamed / protected state.
                    stateDescription = listOfNotNull(
                        if (row.pinned) strings.filter(ForgeCategoryFilter.Pinned) else null,
                        if (row.hidden) strings.filter(ForgeCategoryFilter.Hidden) else null,
                        if (row.renamed) strings.original(row.entry.originalName) else null,
                        if (row.isProtected) strings.protectedCaption else null,
                    ).joinToString(", ")
                }
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = RowPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width display position; blank for the protected row.
        Text(
            text = if (row.isProtected) "" else row.position.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 12.sp, color = fgSub),
            textAlign = TextAlign.End,
            maxLines = 1,
            modifier = Modifier.width(PositionWidth),
        )

        Spacer(Modifier.width(GlyphGap))

        // Fixed-size status-glyph slot so every name column lines up.
        Box(modifier = Modifier.size(GlyphSlot), contentAlignment = Alignment.Center) {
            // One glyph per row, by priority: lock for protected, then pin, then closed eye for
            // hidden, else a dot. A row that is pinned and hidden shows the pin, while the tags at
            // the end list both.
            when {
                row.isProtected ->
                    ForgeGlyphLock(tint = fgSub)

                row.pinned ->
                    ForgeGlyphPin(
                        tint = if (isFocused) c.textOnFocus else c.gold,
                    )

                row.hidden ->
                    ForgeTvEyeIcon(
                        true,
                        fgSub,
                        iconSize = 16.dp,
                    )

                else ->
                    // 4dp neutral dot for the default case.
                    Box(
                        modifier =
                            Modifier
                                .size(4.dp)
                                .background(
                                    if (isFocused) c.textOnFocus.copy(alpha = 0.5f) else c.text3.copy(alpha = 0.5f),
                                    RoundedCornerShape(2.dp),
                                ),
                    )
            }
        }

        Spacer(Modifier.width(GlyphGap))

        // Two-line column: the name (single line, ellipsized) over the protected / renamed caption.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(
                text = name,
                style = ForgeCinematicType.titleM.copy(fontSize = 15.sp, lineHeight = 18.sp, color = fg),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The protected caption wins over the renamed one, so a protected row never shows its
            // original name here.
            val caption =
                when {
                    row.isProtected -> strings.protectedCaption
                    row.renamed -> strings.original(row.entry.originalName)
                    else -> null
                }
            if (caption != null) {
                Text(
                    text = caption,
                    style = ForgeCinematicType.caption.copy(fontSize = 11.sp, lineHeight = 13.sp, color = fgSub),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // While lifted: an up/down chevron pair as the arrow affordance. Otherwise: at-a-glance
        // state tags.
        if (moving) {
            // Both chevrons are in the accent color whether or not the row has focus.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeGlyphChevron(up = true, tint = c.accent)
                ForgeGlyphChevron(up = false, tint = c.accent)
            }
        } else {
            // Tags can appear together, in the order renamed, pinned, hidden, and each switches to
            // the on-focus color while the row is focused.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (row.renamed) {
                    StatusTag(strings.renamedTag, if (isFocused) c.textOnFocus else c.accent)
                }
                if (row.pinned) {
                    StatusTag(strings.filter(ForgeCategoryFilter.Pinned), if (isFocused) c.textOnFocus else c.gold)
                }
                if (row.hidden) {
                    StatusTag(strings.filter(ForgeCategoryFilter.Hidden), if (isFocused) c.textOnFocus else c.text3)
                }
            }
        }
    }
}

private fun categoryRowIsFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun categoryRowSetFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}

// Tracks the row's focus and notifies the caller when the row gains focus.
private fun categoryRowOnFocusChanged(
    onFocused: () -> Unit,
    isFocused: MutableState<Boolean>,
    state: FocusState,
) {
    categoryRowSetFocused(isFocused, state.isFocused)
    if (state.isFocused) onFocused()
}

@Composable
private fun StatusTag(text: String, color: Color) {
    // The border uses the text color at 45% alpha, so each tag's outline matches its label.
    val shape = RoundedCornerShape(4.dp)
    Text(
        text = text.uppercase(Locale.ROOT),
        style = ForgeCinematicType.tag.copy(color = color, fontSize = 10.sp),
        maxLines = 1,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), shape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun MoveBanner(session: ForgeCategoryMoveSession, list: List<ForgeCategoryRow>, strings: ManagerStrings) {
    // If the moving row is not in the list, the banner draws nothing.
    val row = list.firstOrNull { it.id == session.categoryId } ?: return
    // Number of rows in the same section as the row being moved.
    val peers = list.count { it.section == row.section }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.accentSoft)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForgeGlyphChevron(true, ForgeCinematicColors.accent)
        ForgeGlyphChevron(false, ForgeCinematicColors.accent)
        Spacer(Modifier.width(10.dp))
        Text(
            text = strings.moving(row.name),
            style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.accent, fontSize = 15.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Shows the row's position against its section size; a row at position 3 in a section of 7
        // rows passes 3 and 7.
        Text(
            text = strings.movePosition(row.position, peers),
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun HintBar(moving: Boolean, feedback: String?, strings: ManagerStrings) {
    // When feedback is set, a check glyph and the message fill the left side; otherwise a weighted
    // spacer keeps the key hints at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Feedback echo
        if (feedback != null) {
            ForgeGlyphCheck(ForgeCinematicColors.success, size = 14.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                feedback,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Spacer(Modifier.weight(1f))
        }

        val hints = when {
            // The move set and the browse set each hold three hints. keyBack is a localized label,
            // while the other keys are literal glyphs or text.
            moving -> listOf("▲▼" to strings.hintMove, "OK" to strings.hintConfirm, strings.keyBack to strings.hintCancel)
            else -> listOf("OK" to strings.hintActions, "◀" to strings.hintFilters, strings.keyBack to strings.hintExit)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            hints.forEach { (key, label) -> KeyHint(key, label, highlight = moving) }
        }
    }
}

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun KeyHint(key: String, label: String, highlight: Boolean) {
    // Highlighted hints, used during a move, take the accent color for both the key chip and the
    // label.
    val col = if (highlight) ForgeCinematicColors.accent else ForgeCinematicColors.text2
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            key,
            style = ForgeCinematicType.tag.copy(color = col, fontSize = 10.sp),
            modifier = Modifier
                .border(1.dp, col.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = ForgeCinematicType.caption.copy(color = col), maxLines = 1)
    }
}

@Composable
private fun CenterMessage(
  text: String,
) {
  // The 420dp width makes long messages wrap into a centred block instead of spanning the whole
  // list area.
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(text, style = ForgeCinematicType.body, textAlign = TextAlign.Center, modifier = Modifier.width(420.dp))
  }
}

@Composable
private fun ManagerEmptyCatalogs(
  connectionName: String,
  onBack: () -> Unit,
  modifier: Modifier,
) {
  // This path composes none of the content's handlers, so Back needs its own handler here.
  BackHandler { onBack() }
  Box(modifier.fillMaxSize().background(ForgeCinematicColors.bg), contentAlignment = Alignment.Center) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(stringResource(R.string.category_manager_title), style = ForgeCinematicType.headline)
      Text(connectionName, style = ForgeCinematicType.caption)
      Text(stringResource(R.string.category_manager_empty_catalog), style = ForgeCinematicType.body)
    }
  }
}

/**
 * Edits a category's alias in a dialog. Save checks the draft, and on success passes the value to
 * the caller, which closes the dialog and writes the name.
 */
@Composable
private fun RenameDialog(
    row: ForgeCategoryRow,
    initialDraft: String,
    strings: ManagerStrings,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }
    // Keyed on row.id, so opening the dialog for another row starts from that row's name and
    // clears any old error.
    var draft by remember(row.id) { mutableStateOf(initialDraft) }
    var error by remember(row.id) { mutableStateOf(false) }

    // forgeCategoryAliasToSave gives the value to store, or null when the draft is refused. A null
    // result shows the error and keeps the dialog open; otherwise onSave gets the returned value,
    // not the raw draft.
    fun save() {
        val validated = forgeCategoryAliasToSave(draft)
        if (validated == null) {
            error = true
        } else {
            error = false
            onSave(validated)
        }
    }

    // Dismissing the dialog is the same as Cancel.
    Dialog(onDismissRequest = onCancel) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
                    .padding(ForgeCinematicSpacing.s24),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(strings.renameTitle, style = ForgeCinematicType.titleL)
                Text(
                    strings.original(row.entry.originalName),
                    style = ForgeCinematicType.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each edit keeps at most 80 characters, so pasting 100 keeps the first 80. Once
                // the error shows, it is checked again on every edit and hides as soon as the
                // draft passes; before the first save no error appears while typing.
                ForgeTvSearchField(
                    value = draft,
                    onValueChange = {
                        draft = it.take(80)
                        if (error) error = forgeCategoryAliasToSave(draft) == null
                    },
                    label = strings.renameField,
                    identity = "category-rename-${row.id}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    tvFocusRequester = focusRequester,
                    upFocusRequester = FocusRequester.Cancel,
                    onFocused = {},
                    onMoveDown = {},
                    // Right goes to the Save button.
                    rightFocusRequester = saveFocusRequester,
                )
                // A single space keeps the error line's height, so the buttons do not shift when
                // the error appears.
                Text(
                    if (error) strings.renameEmpty else " ",
                    maxLines = 1,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.danger),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ForgeCinematicSecondaryButton(
                        text = strings.cancel,
                        onClick = onCancel,
                    )
                    // The Save button carries the requester that Right from the text field
                    // targets.
                    ForgeCinematicPrimaryButton(
                        text = strings.save,
                        modifier = Modifier.focusRequester(saveFocusRequester),
                        onClick = { save() },
                    )
                }
            }
        }
    }
}

/**
 * Builds ManagerStrings by position, so the order of these arguments and of each inner list must
 * match its constructor. Every string is read through stringResource on each call, so the text
 * follows configuration changes.
 */
@Composable
private fun rememberManagerStrings(): ManagerStrings {
    // A local shorthand for stringResource, kept composable so it can be called here.
    @Composable
    fun s(id: Int): String = stringResource(id)

    return ManagerStrings(
        s(R.string.category_manager_eyebrow),
        s(R.string.category_manager_title),
        s(R.string.category_manager_catalog_header),
        s(R.string.category_manager_filter_header),
        s(R.string.category_manager_status_header),
        listOf(
            s(R.string.category_manager_filter_all),
            s(R.string.category_manager_filter_visible),
            s(R.string.category_manager_filter_pinned),
            s(R.string.category_manager_filter_hidden)
        ),
        listOf(
            s(R.string.category_manager_section_protected),
            s(R.string.category_manager_section_pinned),
            s(R.string.category_manager_section_visible),
            s(R.string.category_manager_section_hidden)
        ),
        listOf(
            s(R.string.category_manager_action_rename),
            s(R.string.category_manager_action_restore_name),
            s(R.string.category_manager_action_pin),
            s(R.string.category_manager_action_unpin),
            s(R.string.category_manager_action_hide),
            s(R.string.category_manager_action_restore),
            s(R.string.category_manager_action_move)
        ),
        listOf(
            s(R.string.live_category_all),
            s(R.string.catalog_category_all_movies),
            s(R.string.catalog_category_all_series),
            s(R.string.nav_favorites),
            s(R.string.live_category_recent),
            s(R.string.nav_continue_watching),
            s(R.string.catalog_category_watched)
        ),
        s(R.string.category_manager_search),
        s(R.string.category_manager_loading),
        s(R.string.category_manager_protected_caption),
        s(R.string.category_manager_protected_hint),
        s(R.string.category_manager_tag_renamed),
        s(R.string.category_manager_original_name),
        s(R.string.category_manager_order_custom),
        s(R.string.category_manager_order_provider),
        s(R.string.category_manager_reset_order),
        s(R.string.category_manager_restore_all),
        s(R.string.category_manager_restore_all_confirm),
        s(R.string.category_manager_reset_order_title),
        s(R.string.category_manager_restore_all_title),
        s(R.string.category_manager_menu_eyebrow),
        s(R.string.category_manager_rename_title),
        s(R.string.category_manager_rename_field),
        s(R.string.category_manager_rename_empty),
        s(R.string.category_manager_save),
        s(R.string.action_cancel),
        s(R.string.category_manager_hint_actions),
        s(R.string.category_manager_hint_filters),
        s(R.string.category_manager_hint_exit),
        s(R.string.category_manager_hint_move),
        s(R.string.category_manager_hint_confirm),
        s(R.string.category_manager_hint_cancel),
        s(R.string.category_manager_key_back),
        s(R.string.category_manager_moving),
        s(R.string.category_manager_move_position),
        s(R.string.category_manager_feedback_renamed),
        s(R.string.category_manager_feedback_name_restored),
        s(R.string.category_manager_feedback_pinned),
        s(R.string.category_manager_feedback_unpinned),
        s(R.string.category_manager_feedback_hidden),
        s(R.string.category_manager_feedback_restored),
        s(R.string.category_manager_feedback_order_saved),
        s(R.string.category_manager_feedback_order_reset),
        s(R.string.category_manager_feedback_all_restored),
        s(R.string.category_manager_feedback_move_cancelled),
        s(R.string.category_manager_feedback_failed),
        s(R.string.category_manager_empty_catalog),
        s(R.string.category_manager_empty_search),
        s(R.string.category_manager_empty_visible),
        s(R.string.category_manager_empty_pinned),
        s(R.string.category_manager_empty_hidden)
    )
}

/**
 * Protected rows use the localized virtual label when forgeCategoryVirtualLabel finds one for the
 * catalog and id; otherwise, and for all other rows, the stored name is shown.
 */
private fun ForgeCategoryRow.displayName(
    catalog: CategoryCatalog,
    strings: ManagerStrings
): String =
    if (isProtected) forgeCategoryVirtualLabel(catalog, id)?.let(strings::virtual) ?: name else name

private fun KeyEvent.isKeyDown(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode

/**
 * The when is exhaustive over the catalogs, so a new catalog must get a label here before this
 * compiles.
 */
private fun CategoryCatalog.labelRes(): Int = when (this) {
    CategoryCatalog.Live -> R.string.nav_live_tv
    CategoryCatalog.Movies -> R.string.nav_movies
    CategoryCatalog.Series -> R.string.nav_series
}

// Two-stroke chevron pointing up or down.
@Composable
internal fun ForgeGlyphChevron(up: Boolean, tint: Color, size: Dp = 12.dp) {
    // Two round-capped strokes meeting at the centre. Going up, the sides sit at 70% height and
    // the peak at 30%; going down, the two swap. At 12dp the up chevron runs from about (2.2,
    // 8.4)dp to (6, 3.6)dp to (9.8, 8.4)dp.
    Canvas(Modifier.size(size)) {
        val width = 1.8.dp.toPx()
        val sideY = if (up) this.size.height * 0.7f else this.size.height * 0.3f
        val peakY = if (up) this.size.height * 0.3f else this.size.height * 0.7f
        drawLine(tint, Offset(this.size.width * 0.18f, sideY), Offset(this.size.width * 0.5f, peakY), width, StrokeCap.Round)
        drawLine(tint, Offset(this.size.width * 0.5f, peakY), Offset(this.size.width * 0.82f, sideY), width, StrokeCap.Round)
    }
}

@Composable
private fun ActionGlyph(action: ForgeCategoryAction, tint: Color) {
    // Pin and Unpin share one glyph. Hide draws an open eye and Restore a closed one, matching the
    // closed eye that CategoryRow shows on hidden rows. Move stacks two 10dp chevrons.
    when (action) {
        ForgeCategoryAction.Rename    -> ForgeGlyphPencil(tint)
        ForgeCategoryAction.RestoreName -> ForgeGlyphRefresh(tint, size = 16.dp)
        ForgeCategoryAction.Pin       -> ForgeGlyphPin(tint)
        ForgeCategoryAction.Unpin     -> ForgeGlyphPin(tint)
        ForgeCategoryAction.Hide      -> ForgeTvEyeIcon(closed = false, tint = tint, iconSize = 18.dp)
        ForgeCategoryAction.Restore   -> ForgeTvEyeIcon(closed = true,  tint = tint, iconSize = 18.dp)
        // Up and down chevrons stacked vertically
        ForgeCategoryAction.Move      -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ForgeGlyphChevron(up = true,  tint = tint, size = 10.dp)
            ForgeGlyphChevron(up = false, tint = tint, size = 10.dp)
        }
    }
}

@Composable
private fun ForgeGlyphPin(tint: Color, size: Dp = 15.dp) {
    // The head outline has a top edge from 30% to 70% width at 10% height, narrows to 36–64% at
    // 42%, and widens to 20–80% at 60%. The needle runs from 60% to 94% height, from 9dp to about
    // 14.1dp at the 15dp default.
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.7f.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val head = Path().apply {
            moveTo(w * 0.30f, h * 0.10f)
            lineTo(w * 0.70f, h * 0.10f)
            lineTo(w * 0.64f, h * 0.42f)
            lineTo(w * 0.80f, h * 0.60f)
            lineTo(w * 0.20f, h * 0.60f)
            lineTo(w * 0.36f, h * 0.42f)
            close()
        }
        drawPath(head, color = tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
        drawLine(tint, Offset(w * 0.50f, h * 0.60f), Offset(w * 0.50f, h * 0.94f), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

@Composable
private fun ForgeGlyphLock(tint: Color, size: Dp = 14.dp) {
    // The body spans 44% to 92% of the height. The shackle is the top half of an oval from 10% to
    // 72%, centred at 41%, so at 14dp it ends at about 5.7dp, just above the body's top at about
    // 6.2dp.
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.6f.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        drawRoundRect(
            tint,
            topLeft = Offset(w * 0.18f, h * 0.44f),
            size = Size(w * 0.64f, h * 0.48f),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = stroke)
        )
        drawArc(
            tint,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.32f, h * 0.10f),
            size = Size(w * 0.36f, h * 0.62f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
    }
}

@Composable
private fun ForgeGlyphPencil(tint: Color, size: Dp = 16.dp) {
    // A closed five-point outline from the tip at the lower left (16%, 84%) up to the top-right
    // end, drawn as a stroke only.
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.7f.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val body = Path().apply {
            moveTo(w * 0.16f, h * 0.84f)
            lineTo(w * 0.22f, h * 0.62f)
            lineTo(w * 0.66f, h * 0.18f)
            lineTo(w * 0.82f, h * 0.34f)
            lineTo(w * 0.38f, h * 0.78f)
            close()
        }
        drawPath(body, color = tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}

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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val IndexWidth = 236.dp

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
    var sourceName by rememberSaveable(connectionId) {
        // The catalog is held by enum name so it survives saved state. If initialCatalog is not
        // among sources, the first source is used. sources must be non-empty, since first() throws
        // otherwise.
        mutableStateOf((sources.firstOrNull { it.catalog == initialCatalog } ?: sources.first()).catalog.name)
    }
    val source = sources.firstOrNull { it.catalog.name == sourceName } ?: sources.first()
    val catalog = source.catalog
    val categoryScope = remember(connectionId, catalog) {
        CategoryScope(connectionId, catalog)
    }
    val persisted by remember(gateway, categoryScope) { gateway.observe(categoryScope) }
        .collectAsState(initial = null)
    var filterName by rememberSaveable { mutableStateOf("All") }
    // valueOf throws for a name that is not a ForgeCategoryFilter entry, so the default must match
    // an entry name.
    val filter = ForgeCategoryFilter.valueOf(filterName)
    // Keyed on sourceName, so switching catalog clears the search text.
    var query by rememberSaveable(sourceName) { mutableStateOf("") }
    // The move session and saving flag are keyed on the scope, so switching catalog drops any
    // unsaved move.
    var move by remember(categoryScope) { mutableStateOf<ForgeCategoryMoveSession?>(null) }
    var saving by remember(categoryScope) { mutableStateOf(false) }
    // During a move the unsaved preview stands in for the stored preferences. Counts, rows and the
    // filtered list all follow the preview until it is saved or cancelled.
    val effectivePreferences = move?.preview ?: persisted
    val rows = remember(effectivePreferences, source) {
        effectivePreferences?.let { forgeCategoryRows(it, source.categories) } ?: emptyList()
    }
    val counts = remember(rows) { forgeCategoryCounts(rows) }
    val visibleRows = remember(rows, filter, query) {
        forgeFilterCategoryRows(rows, filter, query)
    }
    val shownIds = remember(visibleRows) { visibleRows.map { it.id } }
    val listItems = remember(visibleRows) { managerListItems(visibleRows) }
    // Keyed on scope and filter, so changing either starts the list scrolled to the top.
    val listState = remember(categoryScope, filter) { LazyListState() }
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    val searchFocus = remember { FocusRequester() }
    // Rebuilt when the number of sources changes. Indices match the forEachIndexed order below.
    val sourceFocus = remember(sources.size) { List(sources.size) { FocusRequester() } }
    val filterFocus = remember { List(ForgeCategoryFilter.entries.size) { FocusRequester() } }
    val resetFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    var focusedId by remember(categoryScope) {
        // initialCategoryId applies only to the catalog it was given for, or to any catalog when
        // no initial catalog was given.
        mutableStateOf(if (catalog == initialCatalog || initialCatalog == null) initialCategoryId else null)
    }
    var pendingFocus by remember(categoryScope) { mutableStateOf<PendingFocus?>(null) }
    // The requested id is kept apart from the generation counter so the effect can be retriggered
    // for an unchanged id.
    var focusRequestId by remember { mutableStateOf<String?>(null) }
    var focusGeneration by remember { mutableIntStateOf(0) }
    var initialFocusDone by remember { mutableStateOf(false) }

    // Asks the list to focus the given row; the effect keyed on focusGeneration does the work.
    fun requestRowFocus(id: String) {
        focusRequestId = id
        focusGeneration += 1
    }

    fun focusList() {
        val id = focusedId?.takeIf { it in shownIds } ?: shownIds.firstOrNull()
        if (id == null) {
            runCatching { searchFocus.requestFocus() }
            return
        }
        focusedId = id
        requestRowFocus(id)
    }

    // Runs once per focusGeneration bump, so asking for the same id twice still refocuses. If the
    // row is off screen, it scrolls to two items above it so some context stays visible (index 10
    // scrolls to 8, index 1 to 0). It then waits one frame so the row is composed and its
    // FocusRequester is attached. requestFocus throws when nothing is attached, which is why it is
    // wrapped in runCatching.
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

    // Keyed on whether data has loaded. initialFocusDone is not keyed on the scope, so this
    // initial focus happens only once for the life of this composable, not again after switching
    // catalog.
    LaunchedEffect(persisted != null) {
        if (persisted == null || initialFocusDone) return@LaunchedEffect
        initialFocusDone = true
        withFrameNanos { }
        if (shownIds.isEmpty()) {
            runCatching { filterFocus[filter.ordinal].requestFocus() }
        } else {
            focusList()
        }
    }

    // Fires on every change to the shown ids, but acts only once they differ from the snapshot
    // taken before the change. Until then pendingFocus is kept. When forgeCategoryFocusAfterChange
    // finds no row, focus goes to the active filter.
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

    var feedback by remember { mutableStateOf<String?>(null) }
    var feedbackGeneration by remember { mutableIntStateOf(0) }
    // Each new message bumps the generation, which restarts the effect. The latest message
    // therefore gets a full 3 seconds before it clears.
    LaunchedEffect(feedbackGeneration) {
        if (feedback != null) {
            delay(3_000)
            feedback = null
        }
    }

    var menuId by remember(categoryScope) { mutableStateOf<String?>(null) }
    var renameId by remember(categoryScope) { mutableStateOf<String?>(null) }
    var confirm by remember(categoryScope) { mutableStateOf<ManagerConfirm?>(null) }
    val strings = rememberManagerStrings()
    val reduceMotion = LocalForgeReduceMotion.current
    val sourceLabel = stringResource(labelRes(catalog))

    fun cancelMove() {
        val current = move ?: return
        // Cancelling is ignored while a save is in flight. Focus goes back to the row that was
        // being moved.
        if (saving) return
        move = null
        feedback = strings.moveCancelled
        feedbackGeneration += 1
        requestRowFocus(current.categoryId)
    }

    // Only one handler is enabled at a time. During a move Back cancels it instead of leaving the
    // screen.
    BackHandler(enabled = move != null) {
        cancelMove()
    }
    BackHandler(enabled = move == null) {
        onBack()
    }

    val session = move
    Box(
        modifier
            .fillMaxSize()
            .background(colors.Bg),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        0f to colors.Accent.copy(alpha = 0.07f),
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
                sources.forEachIndexed { index, item ->
                    val selected = item.catalog == catalog
                    IndexRow(
                        label = stringResource(labelRes(item.catalog)),
                        count = if (selected) counts.all.toString() else null,
                        selected = selected,
                        onClick = {
                            if (!selected) {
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
                ForgeCategoryFilter.entries.forEach { item ->
                    IndexRow(
                        label = strings.filter(item),
                        count = counts[item].toString(),
                        selected = item == filter,
                        onClick = { filterName = item.name },
                        modifier = Modifier.focusRequester(filterFocus[item.ordinal]),
                    )
                }
                Spacer(Modifier.weight(1f))
                OrderState(persisted?.order?.isNotEmpty() == true, strings)
                Spacer(Modifier.height(8.dp))
                IndexRow(
                    label = strings.resetOrder,
                    count = null,
                    selected = false,
                    onClick = { confirm = ManagerConfirm.ResetOrder },
                    modifier = Modifier.focusRequester(resetFocus),
                    enabled = persisted?.order?.isNotEmpty() == true,
                )
                IndexRow(
                    label = strings.restoreAll,
                    count = null,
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
                    if (session == null) {
                        ForgeTvSearchField(
                            query,
                            { query = it },
                            strings.search,
                            "category-manager-${catalog.storageKey}",
                            searchFocus,
                            FocusRequester.Cancel,
                            filterFocus[filter.ordinal],
                            onSubmit = {},
                            onMoveDown = { focusList() },
                            modifier = Modifier.weight(1f).height(44.dp),
                            compact = true,
                            leadingIcon = { ForgeGlyphSearch(colors.Text3, size = 14.dp) },
                        )
                        Spacer(Modifier.width(16.dp))
                        // Protected rows are excluded from the shown count.
                        Text(
                            pluralStringResource(
                                R.plurals.category_manager_count,
                                visibleRows.count { !it.isProtected },
                                visibleRows.count { !it.isProtected },
                            ),
                            maxLines = 1,
                            style = ForgeCinematicType.caption.copy(color = colors.Text2),
                        )
                    } else {
                        MoveBanner(session, rows, strings)
                    }
                }
                Spacer(Modifier.height(12.dp))
                TableHeader(sourceLabel, strings)
                Box(Modifier.weight(1f).fillMaxWidth()) {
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
                                    // moving row by one; a null result leaves the session
                                    // unchanged.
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
                                            forgeMoveCategoryByDpad(current, -1)?.let { move = it }
                                            true
                                        }
                                        event.key == Key.DirectionDown -> {
                                            forgeMoveCategoryByDpad(current, 1)?.let { move = it }
                                            true
                                        }
                                        event.key == Key.Enter || event.key == Key.DirectionCenter -> {
                                            // saving is set before launching so repeated Enter
                                            // presses hit the saving branch above. The move
                                            // session is cleared whether or not the save succeeds,
                                            // so after a failure the preview is dropped and rows
                                            // fall back to the persisted order.
                                            saving = true
                                            scope.launch {
                                                val result = runCatching { gateway.save(categoryScope, current.preview) }
                                                move = null
                                                saving = false
                                                feedback = if (result.isSuccess) strings.saved else strings.saveFailed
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
                            items(
                                listItems,
                                key = { it.key },
                                contentType = { if (it !is ManagerListItem.Header) 1 else 0 },
                            ) { item ->
                                when (item) {
                                    is ManagerListItem.Header -> IndexLabel(item.title)
                                    is ManagerListItem.Item -> {
                                        val row = item.row
                                        CategoryTableRow(
                                            row = row,
                                            name = displayName(row, catalog, strings),
                                            strings = strings,
                                            moving = session?.categoryId == row.id,
                                            reduceMotion = reduceMotion,
                                            onFocused = { focusedId = row.id },
                                            onClick = {
                                                if (move == null) {
                                                    if (row.isProtected) {
                                                        feedback = strings.protectedCategory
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

    // The menu is tied to a live row. If the row leaves the data, the menu stops showing even
    // though menuId is still set.
    val menuRow = menuId?.let { id -> rows.firstOrNull { it.id == id } }
    if (menuRow != null) {
        val actions = forgeCategoryActions(menuRow, rows)
        val tags = buildList {
            if (menuRow.pinned) add(strings.filter(ForgeCategoryFilter.Pinned))
            if (menuRow.hidden) add(strings.filter(ForgeCategoryFilter.Hidden))
            if (menuRow.renamed) add(strings.renamedTag)
        }
        ForgeCinematicActionMenu(
            "${strings.menuEyebrow} \u00b7 $sourceLabel",
            displayName(menuRow, catalog, strings),
            "category-menu:${menuRow.id}",
            TvContextMenuInputState.Armed,
            {
                menuId = null
                requestRowFocus(menuRow.id)
            },
            actions.map { action ->
                ForgeCinematicMenuAction(
                    strings.action(action),
                    {
                        menuId = null
                        when (action) {
                            ForgeCategoryAction.Rename -> renameId = menuRow.id
                            ForgeCategoryAction.Move -> {
                                val current = persisted
                                // Moving is refused while a save is running or a search is active.
                                // The move starts from the stored preferences and the full
                                // category list, not from the filtered rows.
                                if (current != null && !saving && query.isBlank()) {
                                    move = forgeStartCategoryMove(current, source.categories, menuRow.id)
                                    requestRowFocus(menuRow.id)
                                } else {
                                    feedback = strings.moveUnavailable
                                    feedbackGeneration += 1
                                }
                            }
                            else -> scope.launch {
                                // Snapshot the shown ids before applying, so the shownIds effect
                                // can choose a neighbour if the row leaves the current filter or
                                // search.
                                pendingFocus = PendingFocus(shownIds, menuRow.id, CategoryFocusLossPolicy.StableNeighbor)
                                focusedId = menuRow.id
                                val result = runCatching { gateway.apply(categoryScope, menuRow.id, action) }
                                if (result.isFailure) {
                                    feedback = strings.saveFailed
                                    feedbackGeneration += 1
                                }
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

    val renameRow = renameId?.let { id -> rows.firstOrNull { it.id == id } }
    if (renameRow != null) {
        RenameDialog(
            renameRow,
            strings,
            {
                renameId = null
                requestRowFocus(renameRow.id)
            },
            { name ->
                renameId = null
                scope.launch {
                    // Same snapshot as the menu actions, so a rename that drops the row out of the
                    // current search still leaves focus on a neighbour.
                    pendingFocus = PendingFocus(shownIds, renameRow.id, CategoryFocusLossPolicy.StableNeighbor)
                    focusedId = renameRow.id
                    val result = runCatching { gateway.renameCategory(categoryScope, renameRow.id, name) }
                    feedback = if (result.isSuccess) strings.saved else strings.saveFailed
                    feedbackGeneration += 1
                    requestRowFocus(renameRow.id)
                }
            },
        )
    }

    when (confirm) {
        ManagerConfirm.ResetOrder -> SettingConfirmationDialog(
            strings.resetOrderTitle,
            stringResource(R.string.category_manager_reset_order_message, sourceLabel),
            strings.resetOrder,
            {
                confirm = null
                scope.launch {
                    val result = runCatching { gateway.resetOrder(categoryScope) }
                    feedback = if (result.isSuccess) strings.saved else strings.saveFailed
                    feedbackGeneration += 1
                    // Wait a frame so the dialog is gone before focusing. The filter is used
                    // because the reset button may be disabled after the change.
                    withFrameNanos { }
                    runCatching { filterFocus[filter.ordinal].requestFocus() }
                }
            },
            {
                confirm = null
                scope.launch {
                    withFrameNanos { }
                    // Cancelling returns focus to the button that opened the dialog, or to the
                    // active filter if that request fails.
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
                    feedback = if (result.isSuccess) strings.saved else strings.saveFailed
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

package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

// Series details screen with its season and episode rows; the effects restore focus and scroll position.
@Composable
private fun LoadedSeriesTvDetails(
    screen: SeriesDetailsScreen.Loaded,
    restoredSnapshot: SeriesDetailsSnapshot?,
    onRestoreConsumed: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    onCanPlay: (SeriesEpisode) -> Boolean,
    onPlaySeriesEpisode: (SeriesEpisode, SeriesEpisodePlaybackStart, SeriesDetailsSnapshot) -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleSeriesWatched: () -> Unit,
    onToggleSeasonWatched: (Int, Boolean) -> Unit,
    onToggleEpisodeWatched: (SeriesEpisodeId, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val backFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    val watchedFocusRequester = remember { FocusRequester() }
    val seasonFocusRequester = remember { FocusRequester() }
    val episodeFocusRequester = remember { FocusRequester() }
    val episodeRowFocusRequester = remember { FocusRequester() }
    val selectedSeason = screen.selectedSeason
    val episodes = selectedSeason?.episodes.orEmpty()
    // Without an explicit selection, the header acts on the first episode of the season, or on
    // nothing when the season is empty.
    val selectedEpisode = screen.selectedEpisode ?: episodes.firstOrNull()
    val screenKey = screen.seriesId
    // All of this state is keyed on the series id, so opening a different series starts again with
    // no focus memory, menu or restore flag.
    var focusedEpisodeId by remember(screenKey) { mutableStateOf<SeriesEpisodeId?>(null) }
    var focusedEpisodeKind by remember(screenKey) {
        mutableStateOf(SeriesEpisodeFocusKind.Row)
    }
    var initialized by remember(screenKey) { mutableStateOf(false) }
    var contextSeasonNumber by remember(screenKey) { mutableStateOf<Int?>(null) }
    var pendingContextRestoreSeason by remember(screenKey) { mutableStateOf<Int?>(null) }
    val contextInputState = remember(screenKey) { mutableStateOf(TvContextMenuInputState.Armed) }

    // Hides the season menu and remembers which season should take focus back.
    fun closeSeasonContextMenu() {
        // The menu can close while the key press that acted on it is still held down. In that case
        // the input state moves to AwaitingActivationRelease instead of staying DownConsumed, so
        // the still-held press stays tracked until it is released.
        val activationStillHeld = contextSeasonNumber != null &&
            contextInputState.value == TvContextMenuInputState.DownConsumed
        // Setting this restarts the effect keyed on pendingContextRestoreSeason, which moves focus
        // back to a season chip once the menu is gone.
        pendingContextRestoreSeason = contextSeasonNumber
        contextSeasonNumber = null
        if (activationStillHeld) {
            contextInputState.value = TvContextMenuInputState.AwaitingActivationRelease
        }
    }

    // The snapshot is part of the key, so a later snapshot change (for example after
    // onRestoreConsumed) relaunches this effect. The initialized flag makes only the first launch
    // per series do any work.
    LaunchedEffect(screen.seriesId, restoredSnapshot) {
        if (initialized) return@LaunchedEffect
        val snapshot = restoredSnapshot
        if (snapshot == null) {
            if (screen.details.seasons.isNotEmpty()) {
                // When no season matches, indexOfFirst gives -1, and coerceAtLeast(0) turns that
                // into the first season.
                val selectedIndex = screen.details.seasons.indexOfFirst {
                    it.seasonNumber == screen.selectedSeasonNumber
                }.coerceAtLeast(0)
                // The scroll comes before the focus request, because the selected chip holding
                // seasonFocusRequester must be composed in the lazy row for the request to reach
                // it.
                seasonListState.scrollToItem(selectedIndex, 0)
                seasonFocusRequester.requestAfterFrame()
            } else {
                backFocusRequester.requestAfterFrame()
            }
            initialized = true
            return@LaunchedEffect
        }
        if (screen.details.seasons.isNotEmpty()) {
            // Stale snapshot values are clamped. An index of 7 with four seasons becomes 3, and a
            // negative offset becomes 0.
            seasonListState.scrollToItem(
                index = snapshot.seasonIndex.coerceIn(0, screen.details.seasons.lastIndex),
                scrollOffset = snapshot.seasonOffset.coerceAtLeast(0),
            )
        }
        // A snapshot episode that is not in the current season's episodes is ignored, and focus
        // falls back to the season chip or the back button.
        val restoredEpisodeId = snapshot.focusedEpisodeId?.takeIf { focusedId ->
            episodes.any { it.id == focusedId }
        }
        if (restoredEpisodeId == null) {
            if (screen.details.seasons.isNotEmpty()) {
                seasonFocusRequester.requestAfterFrame()
            } else {
                backFocusRequester.requestAfterFrame()
            }
            // The snapshot is consumed on both restore paths. The no-snapshot path above has
            // nothing to consume.
            onRestoreConsumed()
            initialized = true
            return@LaunchedEffect
        }
        // This is set before the scroll so that the row with this id becomes the focus target and
        // carries episodeFocusRequester when focus is requested.
        focusedEpisodeId = restoredEpisodeId
        focusedEpisodeKind = SeriesEpisodeFocusKind.Row
        // This runs only after restoredEpisodeId was found in episodes, so the list is non-empty
        // and coerceIn(0, lastIndex) has a valid range. A stale index of 9 in a six-episode season
        // clamps to 5.
        episodeListState.scrollToItem(
            index = snapshot.episodeIndex.coerceIn(0, episodes.lastIndex),
            scrollOffset = snapshot.episodeOffset.coerceAtLeast(0),
        )
        episodeFocusRequester.requestAfterFrame()
        onRestoreConsumed()
        initialized = true
    }

    // This runs after a season change, once initialized and with no snapshot pending. It scrolls
    // to the selected episode, or to the first row when that id is not in the list, and clears the
    // remembered focus.
    LaunchedEffect(screen.selectedSeasonNumber) {
        if (initialized && restoredSnapshot == null) {
            val selectedIndex = episodes.indexOfFirst { it.id == screen.selectedEpisodeId }
                .coerceAtLeast(0)
            // scrollToItem is skipped for an empty season, because there is no row to scroll to.
            if (episodes.isNotEmpty()) episodeListState.scrollToItem(selectedIndex, 0)
            focusedEpisodeId = null
            focusedEpisodeKind = SeriesEpisodeFocusKind.Row
        }
    }

    LaunchedEffect(pendingContextRestoreSeason) {
        val targetSeason = pendingContextRestoreSeason ?: return@LaunchedEffect
        val targetFocus = seasonFocusAfterContextMenu(
            targetSeason,
            screen.details.seasons.map { it.seasonNumber },
        )
        if (targetFocus == null) {
            pendingContextRestoreSeason = null
            return@LaunchedEffect
        }
        // Only the selected season's chip carries seasonFocusRequester, so the target season is
        // selected first so that the request lands on it.
        if (screen.selectedSeasonNumber != targetFocus) {
            onSelectSeason(targetFocus)
        }
        val index = screen.details.seasons.indexOfFirst { it.seasonNumber == targetFocus }
        if (index >= 0) {
            // The row is scrolled only when the target chip is not visible, so closing the menu
            // does not jump a row that already shows it.
            val rendered = seasonListState.layoutInfo.visibleItemsInfo.any { it.index == index }
            if (!rendered) seasonListState.scrollToItem(index, 0)
        }
        seasonFocusRequester.requestAfterFrame()
        // This is cleared after each restore so that closing the menu again on the same season
        // changes the key and reruns the effect.
        pendingContextRestoreSeason = null
    }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = ForgeTvSpacing.screenVertical),
        ) {
            ForgeTvBackButton(
                onClick = onBack,
                modifier = Modifier
                    .focusRequester(backFocusRequester)
                    .focusProperties { down = favoriteFocusRequester },
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ForgeRemoteImage(
                    url = screen.details.coverUrl,
                    contentDescription = stringResource(R.string.cs_poster_for, screen.details.title),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(108.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(ForgeTvShapes.medium))
                        .border(1.dp, ForgeTvColors.borderStrong, RoundedCornerShape(ForgeTvShapes.medium)),
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        stringResource(R.string.cs_series_eyebrow).uppercase(),
                        style = ForgeTvTypography.eyebrow,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = screen.details.title,
                            style = ForgeTvTypography.detailTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        ForgeTvIconButton(
                            text = stringResource(
                                if (screen.seriesUserState?.favorite == true) {
                                    R.string.cin_details_remove_favorite
                                } else {
                                    R.string.cin_details_add_favorite
                                },
                            ),
                            onClick = onToggleFavorite,
                            modifier = Modifier
                                .focusRequester(favoriteFocusRequester)
                                .focusProperties {
                                    up = backFocusRequester
                                    right = watchedFocusRequester
                                    // Down goes to the play button only when it is composed and
                                    // enabled. Otherwise it skips to the season chip.
                                    down = if (selectedEpisode != null && onCanPlay(selectedEpisode)) {
                                        playFocusRequester
                                    } else {
                                        seasonFocusRequester
                                    }
                                },
                            tint = if (screen.seriesUserState?.favorite == true) {
                                ForgeTvColors.favorite
                            } else {
                                ForgeTvColors.textPrimary
                            },
                        ) { favoriteIconTint ->
                            ForgeTvHeartIcon(
                                favorite = screen.seriesUserState?.favorite == true,
                                tint = favoriteIconTint,
                            )
                        }
                        ForgeTvIconButton(
                            text = if (screen.seriesWatchedState == WatchedState.Watched) {
                                stringResource(R.string.cs_mark_series_unwatched)
                            } else {
                                stringResource(R.string.cs_mark_series_watched)
                            },
                            onClick = onToggleSeriesWatched,
                            modifier = Modifier
                                .focusRequester(watchedFocusRequester)
                                .focusProperties {
                                    up = backFocusRequester
                                    left = favoriteFocusRequester
                                    down = if (selectedEpisode != null && onCanPlay(selectedEpisode)) {
                                        playFocusRequester
                                    } else {
                                        seasonFocusRequester
                                    }
                                },
                            tint = screen.seriesWatchedState.forgeTvColor(),
                        ) { watchedIconTint ->
                            ForgeTvEyeIcon(
                                struck = screen.seriesWatchedState == WatchedState.Unwatched,
                                tint = watchedIconTint,
                            )
                        }
                    }
                    // Missing parts are dropped. Year 2019 and genre "Drama" with no rating give
                    // "2019  ·  Drama". When all three parts are null, the text is empty and the
                    // line is hidden.
                    val meta = listOfNotNull(
                        screen.details.year?.toString(),
                        screen.details.rating?.let { "★ ${it.toDouble()}" },
                        screen.details.genre,
                    ).joinToString("  ·  ")
                    if (meta.isNotEmpty()) {
                        Text(
                            meta,
                            color = ForgeTvColors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        text = screen.details.plot ?: stringResource(R.string.cs_no_description),
                        style = ForgeTvTypography.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (selectedEpisode != null) {
                        // An episode missing from the map counts as unwatched.
                        val selectedWatchedState =
                            screen.episodeWatchedStates[selectedEpisode.id] ?: WatchedState.Unwatched
                        // A watched episode never offers resume. Playback then starts from the
                        // beginning, and the second button is not shown.
                        val resumePosition =
                            if (selectedWatchedState == WatchedState.Watched) null
                            else SeriesEpisodePlaybackProgressPolicy.resumePosition(
                                screen.playbackProgressByEpisodeId[selectedEpisode.id],
                            )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            ForgeTvButton(
                                text = resumePosition?.let {
                                    stringResource(R.string.cs_resume_at, seriesPosition(it))
                                } ?: stringResource(R.string.cs_play),
                                onClick = {
                                    onPlaySeriesEpisode(
                                        selectedEpisode,
                                        if (resumePosition != null) {
                                            SeriesEpisodePlaybackStart.Resume
                                        } else {
                                            SeriesEpisodePlaybackStart.Beginning
                                        },
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = null,
                                        ),
                                    )
                                },
                                enabled = onCanPlay(selectedEpisode),
                                modifier = Modifier
                                    .focusRequester(playFocusRequester)
                                    .focusProperties {
                                        up = favoriteFocusRequester
                                        down = seasonFocusRequester
                                    },
                            )
                            // The second button appears only when a resume position exists, so
                            // "Play" and "Start from beginning" never show together.
                            if (resumePosition != null) {
                                ForgeTvButton(
                                    text = stringResource(R.string.cs_start_beginning),
                                    onClick = {
                                        onPlaySeriesEpisode(
                                            selectedEpisode,
                                            SeriesEpisodePlaybackStart.Beginning,
                                            SeriesDetailsSnapshot(
                                                seasonIndex = seasonListState.firstVisibleItemIndex,
                                                seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                                episodeIndex = episodeListState.firstVisibleItemIndex,
                                                episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                                focusedEpisodeId = null,
                                            ),
                                        )
                                    },
                                    enabled = onCanPlay(selectedEpisode),
                                    primary = false,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            if (screen.details.seasons.isEmpty()) {
                Text(stringResource(R.string.cs_no_seasons), style = ForgeTvTypography.body)
            } else {
                LazyRow(
                    state = seasonListState,
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Season numbers are used as lazy keys, so each season in the list needs a
                    // distinct number.
                    items(screen.details.seasons, key = { it.seasonNumber }) { season ->
                        SeasonItem(
                            season = season,
                            selected = screen.selectedSeasonNumber == season.seasonNumber,
                            onClick = { onSelectSeason(season.seasonNumber) },
                            seasonWatchedState = screen.seasonWatchedStates[season.seasonNumber]
                                ?: WatchedState.Unwatched,
                            onLongClick = {
                                contextSeasonNumber = season.seasonNumber
                                contextInputState.value = TvContextMenuInputState.Armed
                            },
                            modifier = Modifier
                                .then(
                                    if (season.seasonNumber == screen.selectedSeasonNumber) {
                                        Modifier.focusRequester(seasonFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusProperties {
                                    // Up goes to the play button whenever an episode is selected,
                                    // because that is exactly when the button row is composed.
                                    up = if (selectedEpisode != null) playFocusRequester else backFocusRequester
                                    down = if (episodes.isNotEmpty()) {
                                        episodeFocusRequester
                                    } else {
                                        // FocusRequester.Default leaves down to normal focus
                                        // search when the season has no episodes.
                                        FocusRequester.Default
                                    }
                                },
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    selectedSeason?.displayName ?: stringResource(R.string.cs_episodes),
                    style = ForgeTvTypography.eyebrow,
                )
                if (episodes.isEmpty()) {
                    Text(stringResource(R.string.cs_no_episodes), style = ForgeTvTypography.body)
                } else {
                    LazyColumn(
                        state = episodeListState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 0.dp, top = 3.dp, end = 0.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Episode id values are the lazy keys, so they must be unique within the
                        // season.
                        itemsIndexed(episodes, key = { _, episode -> episode.id.value }) { index, item ->
                            val focusTarget = item.id == (focusedEpisodeId ?: selectedEpisode?.id)
                            EpisodeItem(
                                item = item,
                                selected = screen.selectedEpisodeId == item.id,
                                onFocus = {
                                    focusedEpisodeId = item.id
                                    focusedEpisodeKind = it
                                    onSelectEpisode(item.id)
                                },
                                onPlay = {
                                    onPlaySeriesEpisode(
                                        item,
                                        SeriesEpisodePlaybackStart.Resume,
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = item.id,
                                        ),
                                    )
                                },
                                watchedState = screen.episodeWatchedStates[item.id] ?: WatchedState.Unwatched,
                                onToggleWatched = { onToggleEpisodeWatched(item.id, it) },
                                playbackProgress = screen.playbackProgressByEpisodeId[item.id],
                                onStartFromBeginning = {
                                    onPlaySeriesEpisode(
                                        item,
                                        SeriesEpisodePlaybackStart.Beginning,
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = item.id,
                                        ),
                                    )
                                },
                                toggleFocusRequester = episodeRowFocusRequester.takeIf {
                                    // The requester is passed only to the focus target, and only
                                    // when its last focus was not the row itself. This lets focus
                                    // return to that control within the row.
                                    focusTarget && focusedEpisodeKind != SeriesEpisodeFocusKind.Row
                                },
                                modifier = Modifier
                                    .then(
                                        if (focusTarget) {
                                            Modifier.focusRequester(episodeFocusRequester)
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .focusProperties {
                                        // Only the first row sends up to the selected season chip.
                                        // Other rows use normal focus search.
                                        if (index == 0) {
                                            up = seasonFocusRequester
                                        }
                                    },
                            )
                        }
                    }
                }
            }
        }
        // The menu shows only while its season still exists in the details. Otherwise nothing is
        // drawn, even though contextSeasonNumber stays set.
        val menuSeasonNumber = contextSeasonNumber
        val menuSeason = menuSeasonNumber?.let { number ->
            screen.details.seasons.firstOrNull { it.seasonNumber == number }
        }
        if (menuSeasonNumber != null && menuSeason != null) {
            val menuWatchedState = screen.seasonWatchedStates[menuSeasonNumber] ?: WatchedState.Unwatched
            SeasonContextMenu(
                seasonLabel = menuSeason.displayName,
                seasonNumber = menuSeasonNumber,
                watchedState = menuWatchedState,
                inputState = contextInputState.value,
                onToggleWatched = {
                    onToggleSeasonWatched(
                        menuSeasonNumber,
                        menuWatchedState == WatchedState.Unwatched,
                    )
                    closeSeasonContextMenu()
                },
                onDismiss = ::closeSeasonContextMenu,
            )
        }
    }
}

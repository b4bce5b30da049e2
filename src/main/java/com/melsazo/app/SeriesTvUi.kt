package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.series.SeriesScreen

// Where focus moves from an episode node in the given direction; null when the move is not handled here.
internal fun seriesEpisodeFocusDestination(
    node: SeriesEpisodeFocusNode,
    direction: SeriesEpisodeFocusDirection,
    episodeCount: Int,
): SeriesEpisodeFocusDestination? = node.takeIf { episodeCount > 0 && it.index in 0 until episodeCount }?.let { focused ->
    when (focused.kind) {
        // A row only handles Right. Other directions return null, as do zero episodes or an index
        // outside 0 until episodeCount.
        SeriesEpisodeFocusKind.Row -> when (direction) {
            SeriesEpisodeFocusDirection.Right -> SeriesEpisodeFocusDestination.Episode(focused.copy(kind = SeriesEpisodeFocusKind.Eye))
            else -> null
        }
        SeriesEpisodeFocusKind.Eye -> when (direction) {
            SeriesEpisodeFocusDirection.Left -> SeriesEpisodeFocusDestination.Episode(focused.copy(kind = SeriesEpisodeFocusKind.Row))
            // Right from the eye returns the same node, so the move is consumed and focus stays
            // where it is.
            SeriesEpisodeFocusDirection.Right -> SeriesEpisodeFocusDestination.Episode(focused)
            // Up from the first episode leaves the list for the current season.
            SeriesEpisodeFocusDirection.Up -> if (focused.index == 0) {
                SeriesEpisodeFocusDestination.CurrentSeason
            } else {
                SeriesEpisodeFocusDestination.Episode(focused.copy(index = focused.index - 1))
            }
            // Down clamps at the last episode, so with 5 episodes index 4 stays at 4 instead of
            // leaving the list.
            SeriesEpisodeFocusDirection.Down -> SeriesEpisodeFocusDestination.Episode(
                focused.copy(index = (focused.index + 1).coerceAtMost(episodeCount - 1)),
            )
        }
    }
}

/**
 * With no earlier search focus, the series target is used.
 */
internal fun seriesSearchTargetAboveCategories(lastFocused: SeriesSearchTarget?): SeriesSearchTarget = lastFocused ?: SeriesSearchTarget.Series

/**
 * Keeps the season the menu was opened from if it is still listed, else the first one. Null when
 * no seasons remain.
 */
internal fun seasonFocusAfterContextMenu(originSeason: Int, availableSeasons: List<Int>): Int? =
    originSeason.takeIf(availableSeasons::contains) ?: availableSeasons.firstOrNull()

@Composable
fun SeriesTvBrowser(
    screen: SeriesScreen,
    restore: SeriesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    refresh: () -> Unit,
    select: (SeriesCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (SeriesId) -> Unit,
    setSeriesWatched: (SeriesItem, Boolean) -> Unit,
    openDetails: (SeriesItem, SeriesCatalogSnapshot) -> Unit,
) {
    // Only the loaded state receives the restore snapshot and catalog callbacks.
    when (screen) {
        is SeriesScreen.Loading -> ForgeTvInitialLoadingState(ForgeTvLoadingContext.Series, back)
        is SeriesScreen.Empty -> ForgeTvEmptyState(
            title = stringResource(R.string.cs_series_empty_title),
            message = screen.message.localizedSharedMessage(),
        ) { SeriesStatusHeader(screen.connectionName, back) }
        is SeriesScreen.Failure -> ForgeTvErrorState(
            title = stringResource(R.string.cs_series_load_failed),
            message = screen.message.localizedSharedMessage(),
            onRetry = retry,
        ) { SeriesStatusHeader(screen.connectionName, back) }
        is SeriesScreen.Loaded -> SeriesTvCatalog(
            screen,
            restore,
            consumeRestore,
            back,
            refresh,
            select,
            search,
            searchCategories,
            sort,
            toggleFavorite,
            setSeriesWatched,
            openDetails,
        )
    }
}

@Composable
private fun SeriesStatusHeader(connectionName: String?, back: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(ForgeTvSpacing.small),
    ) {
        ForgeTvBackButton(back)
        Text(stringResource(R.string.cs_series_library).uppercase(), style = ForgeTvTypography.eyebrow)
        Text(stringResource(R.string.nav_series), style = ForgeTvTypography.screenTitle)
        // With no connection name, this line is omitted.
        connectionName?.let { Text(it, style = ForgeTvTypography.metadata) }
    }
}

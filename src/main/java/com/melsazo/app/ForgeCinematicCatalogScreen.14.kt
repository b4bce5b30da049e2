package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.vod.WatchedState

@Composable
private fun CatalogContextMenu(
    kind: ForgeCatalogKind,
    item: ForgeCatalogItem,
    state: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    // A null year or rating label drops that part; with 2019 and "7.8" this gives "2019  ·  ★
    // 7.8", and with neither it gives null.
    val overview = listOfNotNull(item.year?.toString(), forgeCatalogRatingLabel(item.rating, null)?.let { "★ $it" })
        .joinToString("  ·  ").ifEmpty { null }
    // Only the Movies kind maps to Movie; every other kind is treated as Series. A null result is
    // left out of the actions list.
    val collectionAction = forgeCollectionMenuAction(
        item = CollectionItemRef(
            CollectionItemType.Movie.takeIf { kind == ForgeCatalogKind.Movies }
                ?: CollectionItemType.Series,
            item.id
        ),
        title = item.title,
        poster = item.imageUrl,
        onDismiss = onDismiss
    )
    ForgeCinematicActionMenu(
        title = stringResource(
            if (kind == ForgeCatalogKind.Movies) R.string.catalog_actions_movie
            else R.string.catalog_actions_series
        ),
        subject = item.title,
        itemId = item.id,
        inputState = state,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeCinematicMenuAction(
                title = stringResource(
                    if (item.favorite) R.string.catalog_action_remove_favorite
                    else R.string.catalog_action_add_favorite
                ),
                onClick = onToggleFavorite,
                icon = { tint -> ForgeTvHeartIcon(filled = item.favorite, tint = tint, size = 18.dp) },
                status = if (item.favorite) stringResource(R.string.catalog_badge_favorite) else null,
                accent = ForgeCinematicColors.gold
            ),
            ForgeCinematicMenuAction(
                title = stringResource(
                    if (item.watched == WatchedState.Watched) R.string.catalog_action_mark_unwatched
                    else R.string.catalog_action_mark_watched
                ),
                onClick = onToggleWatched,
                icon = { tint ->
                    ForgeTvEyeIcon(hidden = item.watched == WatchedState.Unwatched, tint = tint, size = 19.dp)
                },
                status = when (item.watched) {
                    // InProgress still gets a badge, but its action marks the item watched, and
                    // its eye icon is not drawn hidden.
                    WatchedState.Watched -> stringResource(R.string.catalog_badge_watched)
                    WatchedState.InProgress -> stringResource(R.string.catalog_badge_in_progress)
                    WatchedState.Unwatched -> null
                },
                accent = if (item.watched == WatchedState.Watched) ForgeCinematicColors.success
                else ForgeCinematicColors.accent
            )
        ) + listOfNotNull(collectionAction),
        overview = overview,
        genres = item.tags,
        poster = item.imageUrl
    )
}

/**
 * Only the first press counts; auto-repeat events from a held key have a non-zero repeatCount and
 * are ignored, so one hold triggers once.
 */
private fun KeyEvent.isInitialKey(keyCode: Int): Boolean =
    action == KeyEvent.ACTION_DOWN && this.keyCode == keyCode && repeatCount == 0


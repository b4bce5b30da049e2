package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.preferences.vod.WatchedState

@Composable
private fun MarqueeItemDetails(item: CatalogMarquee.Item) {
    val context = item.context
    val duration = rememberForgeDuration()
    val metaParts = metaParts(context, duration)
    Row(
        modifier = Modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most three tags are shown, keeping room in the single row.
        item.tags.take(3).forEach { tag ->
            ForgeCinematicBadge(tag)
        }
        if (metaParts.isNotEmpty()) {
            // The weight with fill = false lets this text shrink and ellipsize first, so the
            // rating and badges after it keep their width in the fixed 18dp row.
            Text(
                text = metaParts.joinToString("  ·  "),
                modifier = Modifier.weight(1f, fill = false),
                style = ForgeCinematicType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        context.rating?.let { rating ->
            Text(
                text = "★ $rating",
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.gold),
                maxLines = 1,
            )
        }
        if (context.favorite) {
            ForgeCinematicBadge(stringResource(R.string.catalog_badge_favorite), kind = ForgeCinematicBadgeKind.Gold)
        }
        when (context.watched) {
            WatchedState.Watched -> ForgeCinematicBadge(
                stringResource(R.string.catalog_badge_watched),
                kind = ForgeCinematicBadgeKind.Success,
            )
            WatchedState.InProgress -> ForgeCinematicBadge(
                stringResource(R.string.catalog_badge_in_progress),
                kind = ForgeCinematicBadgeKind.Accent,
            )
            // Unwatched titles get no badge.
            WatchedState.Unwatched -> Unit
        }
    }
    // The plot sits outside the row and is cut to one line.
    context.plot?.let { plot ->
        Text(
            text = plot,
            style = ForgeCinematicType.body.copy(fontSize = 13.sp, lineHeight = 16.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun MarqueeCategoryDetails(
    state: ForgeCatalogState,
    category: CatalogMarquee.Category,
) {
    val parts = buildList {
        // The count appears only for the selected category once loading has finished, so a size
        // taken mid-load is never shown.
        if (category.isSelected && !state.loadingItems) {
            add(pluralStringResource(R.plurals.catalog_titles_count, state.items.size, state.items.size))
        }
        // A blank or whitespace-only connection name is dropped, so no stray separator is joined
        // in.
        state.connectionName.trim().takeIf { it.isNotEmpty() }?.let(::add)
    }
    if (parts.isNotEmpty()) {
        Text(
            text = parts.joinToString("  ·  "),
            style = ForgeCinematicType.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
private fun CatalogSkeletonGrid(columns: Int, label: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = CatalogGridPadH,
                top = CatalogGridPadTop,
                end = CatalogGridPadH,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = ForgeCinematicType.label,
            maxLines = 1,
            modifier = Modifier.padding(bottom = ForgeCinematicSpacing.s8),
        )
        // The fade never shows at the top because the lambda always returns false. remember keeps
        // the same lambda across recompositions. Only the bottom 60 dp fades.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .catalogEdgeFade(canScrollBack = remember { { false } }, top = 0.dp, bottom = 60.dp),
            verticalArrangement = Arrangement.spacedBy(CatalogGridRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two rows of placeholder cards.
            repeat(2) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(CatalogGridGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(columns) {
                        // weight(1f) splits the row width evenly, so the placeholders line up in
                        // columns; zero columns leaves the row empty.
                        CatalogSkeletonCard(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Composable only because stringResource needs a composition. It returns a title and an optional
 * body. The when has no else, so a new ForgeCatalogEmpty case needs its own branch here.
 */
@Composable
private fun catalogEmptyText(kind: ForgeCatalogKind, empty: ForgeCatalogEmpty): Pair<String, String?> {
    // Any kind other than Movies falls back to the series strings.
    val isMovies = kind == ForgeCatalogKind.Movies
    return when (empty) {
        ForgeCatalogEmpty.NoResults -> stringResource(R.string.catalog_empty_no_results_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_no_results_movies else R.string.catalog_empty_no_results_series,
            )
        ForgeCatalogEmpty.NoFavorites -> stringResource(R.string.catalog_empty_no_favorites_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_no_favorites_movies else R.string.catalog_empty_no_favorites_series,
            )
        ForgeCatalogEmpty.NothingToContinue -> stringResource(R.string.catalog_empty_continue_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_continue_movies else R.string.catalog_empty_continue_series,
            )
        // No body text for this case, whatever the kind.
        ForgeCatalogEmpty.NoWatched -> stringResource(R.string.catalog_empty_watched_title) to null
        // Unlike the other cases, the title itself also depends on the kind.
        ForgeCatalogEmpty.NoItems -> stringResource(
            if (isMovies) R.string.catalog_empty_items_movies else R.string.catalog_empty_items_series,
        ) to stringResource(
            if (isMovies) R.string.catalog_empty_items_body_movies else R.string.catalog_empty_items_body_series,
        )
    }
}

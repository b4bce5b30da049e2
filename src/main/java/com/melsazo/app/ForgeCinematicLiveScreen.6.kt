package com.melsazo.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

private val CategoryTextStart = 0.dp
@Composable
private fun LiveCategoryGroupHeader() {
    Text(
        text = stringResource(R.string.catalog_categories_header).uppercase(),
            modifier = Modifier.padding(start = CategoryTextStart, top = 10.dp, bottom = 4.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(
            color = ForgeCinematicColors.Text3,
            letterSpacing = 0.14.em,
        ),
    )
}

@Composable
private fun liveCategoryName(row: LiveCategoryRow): String {
    // Virtual rows get localized labels, while null means a real category that keeps its own name.
    // The when covers every enum entry plus null, so a new virtual kind won't compile until
    // labelled here.
    return when (forgeLiveVirtualOf(row.id)) {
        ForgeLiveVirtual.All -> stringResource(R.string.live_category_all)
        ForgeLiveVirtual.Favorites -> stringResource(R.string.nav_favorites)
        ForgeLiveVirtual.Recent -> stringResource(R.string.live_category_recent)
        null -> row.name
    }
}

package com.melsazo.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text

/**
 * Zero keeps the header text flush with the container's start edge.
 */
private val CategoryTextStart = 0.dp

@Composable
private fun CategoryGroupHeader() {
    Text(
        text = stringResource(R.string.catalog_categories_header).uppercase(),
        modifier = Modifier.padding(start = CategoryTextStart, top = 12.dp, bottom = 6.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, letterSpacing = 0.14.em),
    )
}

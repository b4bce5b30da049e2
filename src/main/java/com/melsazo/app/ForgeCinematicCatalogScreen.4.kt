package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

/**
 * Fixed total height. After the 48 dp controls row and the 2 dp gap, 110 dp remain for the details
 * column, so the content below does not move as the marquee changes.
 */
private val CatalogMarqueeHeight = 160.dp

// Height of the title and controls row.
private val CatalogControlHeight = 48.dp

/**
 * Marquee title style. The title is ellipsized on one line so
 * long titles don't push the controls around.
 */
private val CatalogMarqueeTitle: TextStyle = ForgeCinematicType.BillboardTitle

/**
 * Stage header: the marquee title row with the catalog controls, followed by the
 * details for the selected marquee item or category.
 */
@Composable
private fun CatalogStageHeader(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    marquee: CatalogMarquee?,
    searchFocus: FocusRequester,
    sortFocus: FocusRequester,
    refreshFocus: FocusRequester,
    filterFocus: FocusRequester,
    onSearchFocused: () -> Unit,
    onSortSelected: (CatalogSortMode) -> Unit,
    onDownToContent: () -> Unit,
    onHeaderButtonFocused: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(CatalogMarqueeHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title left + controls right on one row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(CatalogControlHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no marquee the title is empty but still takes its weighted space, so the
            // controls do not shift left.
            val title = when (marquee) {
                is CatalogMarquee.Item -> marquee.context.title
                is CatalogMarquee.Category -> categoryDisplayName(state.kind, marquee.category)
                null -> ""
            }
            // weight(1f) makes Compose measure the spacer and controls first, so the title only
            // gets the width left over and the controls stay at the right edge even though the row
            // arranges from the start.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = CatalogMarqueeTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(ForgeCinematicSpacing.s12))
            CatalogControls(
                state = state,
                callbacks = callbacks,
                searchFocus = searchFocus,
                sortFocus = sortFocus,
                refreshFocus = refreshFocus,
                filterFocus = filterFocus,
                onSearchFocused = onSearchFocused,
                onSortSelected = onSortSelected,
                onDownToContent = onDownToContent,
                onHeaderButtonFocused = onHeaderButtonFocused,
            )
        }
        Spacer(Modifier.height(2.dp))
        // Details for the selected marquee entry.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null marquee shows no details, but the header keeps its fixed height.
            when (marquee) {
                is CatalogMarquee.Item -> MarqueeItemDetails(marquee)
                is CatalogMarquee.Category -> MarqueeCategoryDetails(state, marquee)
                null -> Unit
            }
        }
    }
}

package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.category.CategoryCatalog

private val CategoryRowHeight = 24.dp
/** Width reserved for the selection pin. */
private val CategoryIndicatorSlot = 0.dp

@Composable
private fun CatalogCategoryRow(
    kind: ForgeCatalogKind,
    text: String,
    virtual: ForgeCatalogVirtual?,
    selected: Boolean,
    onClick: () -> Unit,
    onManage: () -> Unit,
    id: String,
    modifier: Modifier,
) {
    val c = ForgeCinematicColors
    val reduceMotion = LocalForgeReduceMotion.current
    // Focus is tracked per row and drives the colour, weight and marquee.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over selection, so a row that is both focused and selected uses the focus text
    // colour.
    val textColor = when {
        focused -> c.textOnFocus
        selected -> c.accent
        else -> c.text2
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CategoryRowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection pin: left of the focusable pill.
        Box(
            modifier = Modifier.width(CategoryIndicatorSlot),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (selected) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.accent),
                )
            }
        }
        // Modifier order matters: clip comes before background so the focus fill is rounded, and
        // padding comes last so the fill and the press area cover the padded space. weight(1f)
        // gives the pill all width left after the pin slot.
        Row(
            modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) c.focus else Color.Transparent)
                // The pill advertises selection via semantics.
                .semantics(mergeDescendants = false) { this.selected = selected }
                .categoryManagementPressable(text, id, onClick, onManage)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A local copy lets the null check smart-cast for the when below.
            val vis = virtual
            if (vis != null) {
                val glyph = 12.dp
                when (vis) {
                    ForgeCatalogVirtual.AllChannels -> ForgeGlyphGrid(textColor, size = glyph)
                    ForgeCatalogVirtual.Recent -> ForgeGlyphPlay(textColor, size = glyph)
                    // The heart is always drawn unselected here; only its colour follows the row
                    // state.
                    ForgeCatalogVirtual.Favorites ->
                        ForgeTvHeartIcon(selected = false, color = textColor, size = 13.dp)
                    ForgeCatalogVirtual.Watched -> ForgeGlyphCheck(
                        textColor,
                        size = 13.dp,
                        stroke = 1.8.dp,
                    )
                }
            } else {
                // Regular categories show the parental-control padlock.
                val lockType = if (kind == ForgeCatalogKind.Movies) CategoryCatalog.Movies else CategoryCatalog.Series
                TvCategoryPadlock(lockType, id, textColor)
            }
            val style = ForgeCinematicType.label.copy(
                color = textColor,
                fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Medium,
            )
            // The label scrolls only while focused. Int.MAX_VALUE iterations keep it scrolling for
            // as long as focus stays, starting after 900 ms.
            if (focused && !reduceMotion) {
                // Scroll the focused label unless reduced motion is requested.
                Text(
                    text = text,
                    modifier = Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        initialDelayMillis = 900,
                    ),
                    style = style,
                    maxLines = 1,
                )
            } else {
                // When the label is not scrolling, long names are cut to one line with an
                // ellipsis.
                Text(
                    text = text,
                    style = style,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

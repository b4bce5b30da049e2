package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

private val CategoryRowHeight = 34.dp
private val CategoryIndicatorSlot = 14.dp
private val TextSecondaryOnFocus = Color(0xFF05060A)

/**
 * Uses the default locale's grouping separator, so 1234567 shows as "1,234,567" in an English
 * locale.
 */
private fun formatCount(value: Int): String = "%,d".format(value)

@Composable
internal fun tvLiveCategoryRows(rows: List<CategoryRow>): List<LiveCategoryRow> {
    val myChannels = strings.mobile.myChannels
    return rows.map {
        LiveCategoryRow(
            id = it.id,
            label = if (it.id == MY_CHANNELS_CATEGORY_ID) myChannels else it.label,
            channelCount = it.channelCount.toInt(),
            virtualId = when (it.id) {
                ALL_CHANNELS_CATEGORY_ID -> ForgeLiveVirtual.AllChannels
                MY_CHANNELS_CATEGORY_ID -> ForgeLiveVirtual.MyChannels
                RECENT_WATCHED_CATEGORY_ID -> ForgeLiveVirtual.RecentWatched
                else -> null
            },
        )
    }
}

@Composable
internal fun LiveCategoryEntry(
    category: LiveCategoryRow,
    selected: Boolean,
    onClick: () -> Unit,
    onManage: () -> Unit,
    modifier: Modifier,
) {
    val colors = ForgeCinematicColors
    val reduceMotion = localForgeReduceMotion.current
    val virtual = forgeLiveVirtualOf(category.id)
    var focused by remember { mutableStateOf(false) }
    // Order sets precedence: focus beats selection, and selection beats the virtual/network
    // distinction.
    val tint = when {
        focused -> colors.textOnFocus
        selected -> colors.accent
        virtual != null -> colors.text1
        else -> colors.text2
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(CategoryRowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width slot is reserved even when nothing is drawn, so labels line up across
        // selected and unselected rows.
        Box(Modifier.width(CategoryIndicatorSlot), contentAlignment = Alignment.CenterStart) {
            if (selected) Box(
                Modifier
                    .width(3.dp)
                    .height(15.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.accent),
            )
        }
        // The caller's modifier goes on this inner pressable row, not the outer one. The
        // background follows the clip, so the focus fill keeps the rounded corners.
        Row(
            modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) colors.focus else Color.Transparent)
                .semantics { this.selected = selected }
                .categoryManagementPressable(liveCategoryName(category), category.id, onClick, onManage)
                .padding(start = 9.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Virtual categories get a glyph; network categories show their parental lock state.
            when (virtual) {
                ForgeLiveVirtual.AllChannels -> ForgeGlyphGrid(tint, size = 12.dp)
                ForgeLiveVirtual.MyChannels -> ForgeTvHeartIcon(false, tint, size = 13.dp)
                ForgeLiveVirtual.RecentWatched -> ForgeGlyphRecent(tint, size = 12.dp)
                // A null virtual means a network category, which shows its parental lock instead
                // of a glyph.
                null -> TvCategoryPadlock(CategoryCatalog.Live, category.id, tint)
            }
            val labelStyle = ForgeCinematicType.label.copy(
                color = tint,
                // At-rest entries carry Medium; focused or selected ones SemiBold.
                fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Medium,
            )
            val labelText = liveCategoryName(category)
            // Scrolls only while focused and reduce-motion is off. It loops indefinitely after a
            // 900 ms delay; every other state truncates with an ellipsis instead.
            if (focused && !reduceMotion) {
                Text(
                    labelText,
                    style = labelStyle,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 900),
                )
            } else {
                Text(
                    labelText,
                    style = labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Keyed on the count, so the string is formatted again only when channelCount changes,
            // not on every focus recomposition.
            val countText = remember(category.channelCount) { formatCount(category.channelCount) }
            Text(
                countText,
                maxLines = 1,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) TextSecondaryOnFocus else if (selected) colors.accent.copy(alpha = .8f) else colors.text3,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

internal data class LiveFavoriteCategory(val categoryId: String, val categoryName: String)

internal data class LiveStreamCategoryInput(
    val streamId: String,
    val streamName: String,
    val categoryId: String,
    val categoryName: String,
    val sourceId: String,
)

/**
 * Data-class equality compares both fields, so the same streamId under two sources yields distinct
 * keys.
 */
internal data class LiveStreamId(val sourceId: String, val streamId: String)

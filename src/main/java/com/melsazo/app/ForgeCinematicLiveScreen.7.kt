/*
 * Turns category rows into the live-TV category row model and declares a few layout constants, a
 * count formatter and small data holders for favorite categories and live streams. During mapping,
 * the my-channels row has its label replaced by a string read from strings.mobile.myChannels. The
 * all-channels, my-channels and recently-watched rows are each tagged with their matching
 * ForgeLiveVirtual value.
 */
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
 * Groups digits with the default locale's separator, so 12345 becomes "12,345" in an English
 * locale.
 */
private fun formatCount(value: Int): String = "%,d".format(value)

@Composable
internal fun tvLiveCategoryRows(rows: List<CategoryRow>): List<LiveCategoryRow> {
    // Read once, before mapping, so every matching row gets the same label.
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

internal data class LiveFavoriteCategory(val categoryId: String, val categoryName: String)

/**
 * Carries one stream together with the category and source it belongs to.
 */
internal data class LiveStreamCategoryInput(
    val streamId: String,
    val streamName: String,
    val categoryId: String,
    val categoryName: String,
    val sourceId: String,
)

/**
 * Data-class equality compares both fields, so the same streamId under two different sourceIds
 * gives two distinct keys.
 */
internal data class LiveStreamId(val sourceId: String, val streamId: String)

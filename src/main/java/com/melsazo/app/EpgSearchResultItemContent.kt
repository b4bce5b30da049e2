/*
 * Renders the result at a list index in a column, with a section label above it when a new status
 * group starts. The row gets the clock's current time, a day label from days.dayOf, and two
 * remembered actions that write the shared focused key and index, the second also moving focus to
 * actionRequester.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.epg.search.EpgSearchStatus
import java.text.DateFormat
import java.text.SimpleDateFormat

/** Renders one search result, preceded by a section label when its status starts a new group. */
internal class EpgSearchResultItemContent(
    private val items: List<EpgSearchResultItem>,
    private val itemsInlined: List<EpgSearchResultItem>,
    private val sectionLabels: Map<EpgSearchStatus, String>,
    private val timeFormat: DateFormat,
    private val clock: MutableLongState,
    private val days: List<EpgSearchDay>,
    private val dayFormat: SimpleDateFormat,
    private val today: String,
    private val tomorrow: String,
    private val yesterday: String,
    private val focusedKey: MutableState<String?>,
    private val focusedIndex: MutableIntState,
    private val actionRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // For statuses A, A, B, headers appear at index 0 and 2; the previous status comes from
        // itemsInlined, so it must line up index for index with items.
        val header =
            index == 0 || itemsInlined[index - 1].status != item.status
        androidx.compose.foundation.layout.Column {
            if (header) {
                // getValue throws when sectionLabels lacks this status, so every status shown
                // needs a label.
                EpgSearchSectionLabel(sectionLabels.getValue(item.status), item.status)
            }
            EpgSearchResultRow(
                item = item,
                nowMillis = clock.longValue,
                timeFormat = timeFormat,
                dayLabel = days.dayOf(dayFormat, today, tomorrow, yesterday, item.startMillis),
                onFocus = remember(item, index) {
                    // Remembered per item and index, so rows keep the same callbacks across
                    // recomposition.
                    EpgSearchResultFocusAction(item, index, focusedKey, focusedIndex)
                },
                onRequestFocus = remember(item, index) {
                    EpgSearchResultFocusRequestAction(item, index, this@Column, focusedKey, focusedIndex, actionRequester)
                },
            )
        }
    }
}

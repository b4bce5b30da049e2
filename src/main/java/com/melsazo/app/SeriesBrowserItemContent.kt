/*
 * Renders one row of the series list as a TvButton whose label is the item's name followed by its
 * optional year and rating. The row gets the series focus requester only when its id matches
 * seriesRequesterId. It also gets a focus listener, a preview key listener and a click action,
 * each kept in the composition and rebuilt only when one of its inputs changes. The focus listener
 * writes the zone and series-id states. The key listener works on the category states and the
 * category search focus. The click action receives openDetails, the item, the screen and both list
 * states.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Serves as the item content of a lazy list and is called with the item scope, index, composer and
 * change flags; index must lie within items, since items[index] throws otherwise.
 */
@OptIn(ComposeCompilerApi::class)
internal class SeriesBrowserItemContent(
    private val items: List<SeriesItem>,
    private val seriesRequesterId: SeriesId?,
    private val seriesFocus: FocusRequester,
    private val zoneDelegate: MutableState<SeriesFocus>,
    private val focusedSeriesIdDelegate: MutableState<String>,
    private val seriesTargetIdDelegate: MutableState<String?>,
    private val pendingSeriesIdDelegate: MutableState<String?>,
    private val focusedCategoryIdDelegate: MutableState<String?>,
    private val screen: SeriesScreen,
    private val visibleCategories: List<SeriesCategory>,
    private val categoryTargetIdDelegate: MutableState<String?>,
    private val pendingCategoryIdDelegate: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val openDetails: (SeriesItem, SeriesScreen) -> Unit,
    private val categoryList: LazyListState,
    private val seriesList: LazyListState,
    private val categorySearchFocus: FocusRequester,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the low bits of changed are 0, no change information came in for the scope, so the
        // composer is asked: 4 is added if the scope changed, 2 if it did not.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // The index gets the same treatment in the next bits: 32 when it changed, 16 when it is
        // the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs when dirty masked by 0x93 differs from 146. For example, changed 0 with
        // the scope and index both unchanged gives dirty 2 or 16, which is 18; 18 masked by 0x93
        // is still 18, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item: SeriesItem = items[index]
            composer.startReplaceGroup(-505093369)
            sourceInformation(composer, "CN(item)*1267@79579L132,1267@79730L449,1269@80181L234,1267@79366L1049:MelsaZoTvApp.kt#ap3f6y")
            // Year and rating are appended only when non-null. With year Y and rating R, the label
            // reads "Name (Y) · R"; with both null, it is just the name.
            val year: String = item.year?.let { year -> " ($year)" } ?: ""
            val rating: String = item.rating?.let { rating -> " · $rating" } ?: ""
            val label: String = item.name + year + rating
            // Only the requested series row carries the series focus requester.
            val modifier: Modifier = Modifier.then(
                if (seriesRequesterId != null && item.id == seriesRequesterId) {
                    Modifier.focusRequester(seriesFocus)
                } else {
                    Modifier
                }
            )

            sourceInformationMarkerStart(composer, -1540308089, "CC(remember):MelsaZoTvApp.kt#9igjgp")
            // Each remember block reads the next remembered slot in turn, so the three blocks must
            // keep this order. Plain or, not ||, makes every changed call run and record its
            // input. changedInstance compares by identity, and changed compares by equality.
            val focusInvalid: Boolean = composer.changed(zoneDelegate) or
                composer.changed(focusedSeriesIdDelegate) or
                composer.changedInstance(item) or
                composer.changed(seriesTargetIdDelegate) or
                composer.changed(pendingSeriesIdDelegate)
            var focusListener: Any? = composer.rememberedValue()
            // Composer.Empty means nothing is stored in this slot yet, which is the case on the
            // row's first composition.
            if (focusInvalid || focusListener === Composer.Empty) {
                focusListener = SeriesItemFocusListener(
                    item,
                    zoneDelegate,
                    focusedSeriesIdDelegate,
                    seriesTargetIdDelegate,
                    pendingSeriesIdDelegate,
                )
                composer.updateRememberedValue(focusListener)
            }
            // The cast is unchecked, so anything stored in this slot must keep the (FocusState) ->
            // Unit type.
            @Suppress("UNCHECKED_CAST")
            val onFocus = focusListener as (FocusState) -> Unit
            sourceInformationMarkerEnd(composer)
            val focusModifier: Modifier = modifier.onFocusChanged(onFocus)

            sourceInformationMarkerStart(composer, -1540302940, "CC(remember):MelsaZoTvApp.kt#9igjgp")
            // The key listener is rebuilt when the category states, screen, visible categories or
            // scope change; categorySearchFocus is passed in but is not among these checks, so a
            // new requester alone does not rebuild it.
            val keyInvalid: Boolean = composer.changed(focusedCategoryIdDelegate) or
                composer.changedInstance(screen) or
                composer.changedInstance(visibleCategories) or
                composer.changed(categoryTargetIdDelegate) or
                composer.changed(pendingCategoryIdDelegate) or
                composer.changedInstance(coroutineScope)
            var keyListener: Any? = composer.rememberedValue()
            if (keyInvalid || keyListener === Composer.Empty) {
                keyListener = SeriesItemKeyListener(
                    screen,
                    visibleCategories,
                    coroutineScope,
                    focusedCategoryIdDelegate,
                    categoryTargetIdDelegate,
                    pendingCategoryIdDelegate,
                    categorySearchFocus,
                )
                composer.updateRememberedValue(keyListener)
            }
            @Suppress("UNCHECKED_CAST")
            val onKey = keyListener as (KeyEvent) -> Boolean
            sourceInformationMarkerEnd(composer)
            // The key handler is chained after the focus listener, on top of the modifier that may
            // carry the series requester.
            val keyModifier: Modifier = focusModifier.onPreviewKeyEvent(onKey)

            sourceInformationMarkerStart(composer, -1540288723, "CC(remember):MelsaZoTvApp.kt#9igjgp")
            // The click action captures the item, screen and both list states when it is built, so
            // a change to any of them must replace it.
            val clickInvalid: Boolean = composer.changed(openDetails) or
                composer.changedInstance(item) or
                composer.changedInstance(screen) or
                composer.changed(categoryList) or
                composer.changed(seriesList)
            var clickAction: Any? = composer.rememberedValue()
            if (clickInvalid || clickAction === Composer.Empty) {
                clickAction = SeriesItemClickAction(openDetails, item, screen, categoryList, seriesList)
                composer.updateRememberedValue(clickAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickAction as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Passing 0 as change flags gives TvButton no change information from this call.
            TvButton(label, keyModifier, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When execution is skipped, the row's previously composed content stays as it was.
        composer.skipToGroupEnd()
    }
}

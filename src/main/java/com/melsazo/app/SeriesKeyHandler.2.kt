/*
 * Handles vertical D-pad keys from the series area. DPAD_UP launches a coroutine that focuses
 * whichever search requester preferredSearchRequester picks from the two requesters and
 * lastSearch. DPAD_DOWN resolves a visible series and passes its id to requestSeries; if none
 * resolves, it focuses the series search field instead. Both keys are consumed, and every other
 * key returns false.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SeriesKeyHandler(
    private val scope: CoroutineScope,
    private val visibleSeries: List<SeriesItem>,
    private val seriesSearchFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
    private val lastSearch: MutableState<SeriesSearchTarget>,
    private val focusedSeriesId: MutableState<SeriesId?>,
    private val seriesTargetId: MutableState<SeriesId?>,
    private val pendingSeriesId: MutableState<SeriesId?>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(it: KeyEvent): Boolean {
        if (it.isSeriesDpad(AndroidKeyEvent.KEYCODE_DPAD_UP)) {
            // The request runs in scope, so invoke returns true without waiting for it.
            scope.launch { requestAfterFrame(preferredSearchRequester(seriesSearchFocus, categorySearchFocus, lastSearch)) }
            return true
        }
        if (it.isSeriesDpad(AndroidKeyEvent.KEYCODE_DPAD_DOWN)) {
            val visible = visibleSeries.let { series ->
                SeriesVisibleFocus.series(focusedSeriesId.value, series)
            } ?: run {
                scope.launch { requestAfterFrame(seriesSearchFocus) }
                return true
            }
            requestSeries(seriesTargetId, pendingSeriesId, visible.id)
            return true
        }
        return false
    }
}

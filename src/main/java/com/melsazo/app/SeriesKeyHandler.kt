/*
 * Handles the first key-down of D-pad right. It asks SeriesVisibleFocus for a target among the
 * visible series and requests that series through requestSeries. If no target is found, it
 * launches a coroutine that focuses the search field. A press that matches returns true, so the
 * event is consumed; every other event returns false and passes on.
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
    private val visibleSeries: List<SeriesItem>,
    private val scope: CoroutineScope,
    private val seriesTargetId: MutableState<SeriesId?>,
    private val pendingSeriesId: MutableState<SeriesId?>,
    private val seriesSearchFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    // D-pad right moves into the series list, or to the search field when no series is shown.
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Only the initial key-down counts. Key-up and auto-repeats while the key is held return
        // false, so holding the key triggers at most one move.
        return if (
            nativeEvent.action == AndroidKeyEvent.ACTION_DOWN &&
            nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT &&
            nativeEvent.repeatCount == 0
        ) {
            // Passes null as the current id and leaves the choice among visibleSeries to
            // SeriesVisibleFocus.series. A null result takes the search-field branch.
            val focus = SeriesVisibleFocus.series(
                null,
                visibleSeries,
            )
            if (focus != null) {
                requestSeries(seriesTargetId, pendingSeriesId, focus.id)
            } else {
                // The search focus request runs inside a coroutine launched on scope, not inline
                // in the handler.
                scope.launch {
                    requestFocusAfterComposition(seriesSearchFocus)
                }
            }
            // Both branches consume the press, including the case where no series was found.
            true
        } else {
            false
        }
    }
}

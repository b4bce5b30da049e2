package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.shared.catalog.series.SeriesItem

private fun MutableState<Boolean>.readEpisodeFlag(): Boolean = value

private fun MutableState<Boolean>.writeEpisodeFlag(newValue: Boolean) {
    value = newValue
}

/**
 * Integer division drops the remainder, so 61999 ms reaches the timer as 61 seconds; a partial
 * second is never rounded up.
 */
private fun seriesPosition(ms: Long): String = ForgeFormats.timer(ms / 1000)

// True only for the first key-down of the given key code, ignoring auto-repeat.
private fun KeyEvent.isSeriesDpad(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
        nativeKeyEvent.keyCode == keyCode &&
        nativeKeyEvent.repeatCount == 0

private fun MutableState<SeriesTvFocusZone>.setSeriesTvCatalogZone(zone: SeriesTvFocusZone) {
    value = zone
}

private fun MutableState<SeriesSearchTarget>.setSeriesSearchTarget(target: SeriesSearchTarget) {
    value = target
}

private fun MutableState<SeriesItem?>.setSelectedSeriesItem(item: SeriesItem?) {
    value = item
}

private fun MutableState<TvContextMenuInputState?>.setCatalogMenuState(state: TvContextMenuInputState?) {
    value = state
}

/**
 * The parameter shadows the state's own property, so this.value is required; a bare assignment
 * would target the read-only parameter and not compile.
 */
private fun MutableState<SeriesEpisodeFocusKind>.setEpisodeFocusKind(value: SeriesEpisodeFocusKind) {
    this.value = value
}

/**
 * Selected and focused episode indices are separate states of the same type.
 */
private fun MutableState<Int?>.setSelectedEpisodeIndex(index: Int?) {
    value = index
}

private fun MutableState<Int?>.setFocusedEpisodeIndex(index: Int?) {
    value = index
}

private fun MutableState<TvContextMenuInputState?>.setDetailsMenuState(state: TvContextMenuInputState?) {
    value = state
}

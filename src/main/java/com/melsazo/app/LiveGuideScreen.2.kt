package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Density
import com.melsazo.app.shared.epg.GuideFocusIntent
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveGuideGeometry
import com.melsazo.app.shared.epg.LiveGuideRow
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun readIntState(state: MutableIntState): Int = state.intValue

internal fun readFocusNode(state: MutableState<GuideFocusNode>): GuideFocusNode = state.value

private fun readCurrentFocusNode(state: MutableState<GuideFocusNode>): GuideFocusNode = state.value

private fun readFocusIntent(state: MutableState<GuideFocusIntent>): GuideFocusIntent = state.value

private fun readPendingFocus(state: MutableState<PendingGuideFocus>): PendingGuideFocus = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readJob(state: MutableState<Job?>): Job? = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readFloat(state: MutableState<Float?>): Float? = state.value

internal fun readLongValue(state: MutableLongState): Long = state.longValue

internal fun focusMarkerModifier(
    currentFocusNode: MutableState<GuideFocusNode>,
    markerFocusNode: MutableState<GuideFocusNode>,
    node: GuideFocusNode,
) =
    Modifier.onFocusChanged {
        // Only gaining focus is recorded. Losing focus leaves the current node unchanged.
        if (it.isFocused) {
            setCurrentFocusNode(currentFocusNode, node)
            // The marker follows only grid cells, so header and paging buttons never overwrite the
            // last grid position.
            if (node.zone == GuideFocusZone.Channel || node.zone == GuideFocusZone.Programme || node.zone == GuideFocusZone.Empty) {
                setMarkerFocusNode(markerFocusNode, node)
            }
        }
    }

internal fun queueFocusIntent(
    onSearch: (() -> Unit)?,
    canRefresh: Boolean,
    currentFocusNode: MutableState<GuideFocusNode>,
    focusIntent: MutableState<GuideFocusIntent>,
    intent: GuideFocusIntent,
) {
    // None never replaces an already queued intent.
    if (intent is GuideFocusIntent.None) return
    // Unavailable header actions fall back to a neighbouring header button.
    val queued = when {
        // When search is unavailable and focus is already on Back, Now is queued instead, so the
        // intent moves focus somewhere new.
        intent == GuideFocusIntent.HeaderSearch && onSearch == null ->
            if (readFocusNode(currentFocusNode).zone == GuideFocusZone.HeaderBack) GuideFocusIntent.HeaderNow else GuideFocusIntent.HeaderBack
        intent == GuideFocusIntent.HeaderRefresh && !canRefresh -> GuideFocusIntent.HeaderBack
        else -> intent
    }
    setFocusIntent(focusIntent, queued)
}

private fun firstChannelIntent(rows: List<LiveGuideRow>): GuideFocusIntent =
    rows.firstOrNull()?.channelId?.let(GuideFocusIntent::Channel) ?: GuideFocusIntent.HeaderNow

/**
 * Only grid intents map to a key. Header and paging intents return null.
 */
private fun GuideFocusIntent.focusKey(): GuideFocusKey? =
    when (this) {
        is GuideFocusIntent.Channel -> GuideFocusKey.Channel(channelId)
        is GuideFocusIntent.Programme -> GuideFocusKey.Programme(channelId, programmeId)
        is GuideFocusIntent.Empty -> GuideFocusKey.Empty(channelId)
        else -> null
    }

/**
 * Header and paging intents have one fixed requester each. Grid intents return null and are
 * resolved by key.
 */
private fun GuideFocusIntent.fixedRequester(
    headerCategoryRequester: FocusRequester,
    headerNowRequester: FocusRequester,
    headerSearchRequester: FocusRequester,
    headerBackRequester: FocusRequester,
    headerRefreshRequester: FocusRequester,
    earlierRequester: FocusRequester,
    laterRequester: FocusRequester,
    previousPageRequester: FocusRequester,
    nextPageRequester: FocusRequester,
): FocusRequester? =
    when (this) {
        GuideFocusIntent.HeaderCategory -> headerCategoryRequester
        GuideFocusIntent.HeaderNow -> headerNowRequester
        GuideFocusIntent.HeaderSearch -> headerSearchRequester
        GuideFocusIntent.HeaderBack -> headerBackRequester
        GuideFocusIntent.HeaderRefresh -> headerRefreshRequester
        is GuideFocusIntent.Earlier -> earlierRequester
        is GuideFocusIntent.Later -> laterRequester
        GuideFocusIntent.PreviousPage -> previousPageRequester
        GuideFocusIntent.NextPage -> nextPageRequester
        else -> null
    }

private fun horizontalBoundsPx(
    loaded: LiveGuideUiState.Loaded?,
    rows: List<LiveGuideRow>,
    channelColumnWidthDp: Float,
    timelineScale: Float,
    density: Density,
    leadingInsetPx: Float,
    key: GuideFocusKey,
): Pair<Float, Float>? {
    return when (key) {
        is GuideFocusKey.Programme -> {
            val data = loaded ?: return null
            val row = rows.firstOrNull { it.channelId == key.channelId } ?: return null
            val programme = row.programmes.firstOrNull { it.id == key.programmeId } ?: return null
            // Position is in dp measured from the visible window start. The channel column width
            // is added so the left edge is measured from the row's start.
            val left = LiveGuideGeometry.position(programme.startMillis, data.visibleWindowStartMillis, timelineScale) + channelColumnWidthDp
            val width = LiveGuideGeometry.width(
                programme.startMillis,
                programme.stopMillis,
                data.visibleWindowStartMillis,
                data.visibleWindowEndMillis,
                timelineScale,
            )
            // Converts dp to px. At density 2, a 100dp left edge and 60dp width become 200px and
            // 120px.
            left * density.density to width * density.density
        }

        is GuideFocusKey.Empty -> leadingInsetPx to density.density * 220f
        is GuideFocusKey.Channel, is GuideFocusKey.Category -> null
    }
}

private suspend fun revealHorizontal(
    scrollState: Animatable<Float, AnimationVector1D>,
    maxScroll: Float,
    viewportWidthPx: Float,
    leadingInsetPx: Float,
    loaded: LiveGuideUiState.Loaded?,
    rows: List<LiveGuideRow>,
    channelColumnWidthDp: Float,
    timelineScale: Float,
    density: Density,
    key: GuideFocusKey,
) {
    // Channel and category keys, a missing programme, or a guide that isn't loaded yield no
    // bounds, so the scroll stays where it is.
    val bounds = horizontalBoundsPx(loaded, rows, channelColumnWidthDp, timelineScale, density, leadingInsetPx, key) ?: return
    val target = LiveGuideGeometry.revealOffset(
        scrollState.value,
        maxScroll,
        bounds.first,
        bounds.second,
        viewportWidthPx,
        leadingInsetPx,
        leadingInsetPx,
    )
    // Offsets within half a pixel of the current scroll are skipped, so a cell already in view
    // never triggers a snap.
    if (abs(target - scrollState.value) > 0.5f) {
        scrollState.snapTo(target)
    }
}

private fun animateTimelineTo(
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    scrollState: Animatable<Float, AnimationVector1D>,
    maxScroll: Float,
    target: Float,
    onFinished: () -> Unit = {},
) {
    // Cancelling the previous job leaves one animation driving scrollState. A cancelled animateTo
    // throws, so that job's onFinished never runs.
    readJob(animationJob)?.cancel()
    setAnimationJob(animationJob, scope.launch {
        // The target is clamped to 0..maxScroll, so overshooting requests stop at the timeline
        // edge.
        scrollState.animateTo(target.coerceIn(0f, maxScroll), animationSpec = tween(220))
        onFinished()
    })
}

package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import com.melsazo.app.shared.epg.GuideDirection
import com.melsazo.app.shared.epg.GuideFocusIntent
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusRegistry
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.GuideVerticalScrollIntent
import com.melsazo.app.shared.epg.LiveGuideFocusGraph
import com.melsazo.app.shared.epg.LiveGuideRow
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun scheduleVertical(
    scope: CoroutineScope,
    verticalJob: Job?,
    setVerticalJob: (Job?) -> Unit,
    listState: LazyListState,
    requesters: GuideFocusRegistry<FocusRequester>,
    requestersKey: String,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    timelineMaxOffsetPx: Float,
    timelineEdgeInsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    visibleRows: List<LiveGuideRow>,
    timelineEdgeInset: Float,
    pixelsPerMillisForRevealing: Float,
    density: Density,
    setPendingFocus: (PendingGuideFocus?) -> Unit,
    intent: GuideVerticalScrollIntent,
    focusAfterScroll: GuideFocusKey? = null,
    focusRequesterAfterScroll: FocusRequester? = null
) {
    // Cancelling the previous job first means a superseded scroll never runs its focus request
    // after the newer one.
    verticalJob?.cancel()
    val job = scope.launch {
        when (intent) {
            GuideVerticalScrollIntent.None -> Unit
            GuideVerticalScrollIntent.ResetToTop -> listState.scrollToItem(0)
            is GuideVerticalScrollIntent.Restore ->
                listState.scrollToItem(intent.firstVisibleIndex, intent.offset)
            is GuideVerticalScrollIntent.MoveBy ->
                if (intent.pixels != 0) listState.scrollBy(intent.pixels.toFloat())
            is GuideVerticalScrollIntent.RevealRow -> {
                // RevealRow moves at most one edge item's height. If the row is already visible,
                // or nothing is laid out, it does not scroll.
                val visibleItems = listState.layoutInfo.visibleItemsInfo
                val delta = when {
                    visibleItems.isEmpty() -> 0
                    // The target lies above the viewport, so the list scrolls up by the first
                    // visible item's size.
                    intent.rowIndex < visibleItems.first().index -> -visibleItems.first().size
                    intent.rowIndex > visibleItems.last().index -> visibleItems.last().size
                    else -> 0
                }
                if (delta != 0) listState.scrollBy(delta.toFloat())
            }
        }
        // The horizontal reveal waits until the vertical scroll has finished, so both axes are
        // settled before focus is requested.
        if (focusAfterScroll != null) {
            revealHorizontal(
                horizontalOffset,
                timelineViewportWidthPx,
                timelineMaxOffsetPx,
                timelineEdgeInsetPx,
                loadedState,
                visibleRows,
                timelineEdgeInset,
                pixelsPerMillisForRevealing,
                density,
                focusAfterScroll
            )
        }
        // An explicit requester takes precedence, and the registry lookup and pending-focus
        // fallback are skipped.
        if (focusRequesterAfterScroll != null) {
            requestFocusAfterComposition(focusRequesterAfterScroll)
            return@launch
        }
        if (focusAfterScroll != null) {
            // Wait one frame so the newly scrolled rows can register their requesters.
            withFrameNanos { }
            val requester = requesters.find(focusAfterScroll)
            if (requester != null) {
                requester.requestFocus()
            } else {
                // The key is still unregistered one frame after the scroll. It is recorded with
                // requestersKey instead of being dropped.
                setPendingFocus(PendingGuideFocus(requestersKey, focusAfterScroll))
            }
        }
    }
    setVerticalJob(job)
}

private fun shiftTime(
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    direction: GuideEdgeDirection,
    fromChannelRow: Boolean
) {
    val decision = guideEdgeScrollDecision(
        direction,
        horizontalOffset.value,
        timelineViewportWidthPx,
        horizontalMaxOffsetPx
    )
    when (decision.windowShift) {
        GuideWindowShift.None ->
            animateTimelineTo(scope, timelineJob, horizontalOffset, horizontalMaxOffsetPx, decision.targetOffset)
        GuideWindowShift.Earlier -> {
            // When the shift comes from a channel row, it stops if no earlier time exists. From
            // any other cell it loads regardless of hasEarlierTime.
            if (fromChannelRow && (loadedState == null || !loadedState.hasEarlierTime)) return
            pendingTimelineOffset.value = decision.targetOffset
            // Focus is flagged for restoring after the load only when the shift did not start from
            // a channel row.
            restoreFocusAfterLoad.value = !fromChannelRow
            loadEarlier()
        }
        GuideWindowShift.Later -> {
            // This mirrors the Earlier branch, guarded by hasLaterTime.
            if (fromChannelRow && (loadedState == null || !loadedState.hasLaterTime)) return
            pendingTimelineOffset.value = decision.targetOffset
            restoreFocusAfterLoad.value = !fromChannelRow
            loadLater()
        }
    }
}

private fun shiftTimeFromRemote(
    requesters: GuideFocusRegistry<FocusRequester>,
    focusNode: MutableState<GuideFocusNode>,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    direction: GuideEdgeDirection
) {
    val channelId = focusNode.value.channelId
    // Pull focus back onto the channel cell before the time window moves.
    if (channelId != null && focusNode.value.zone != GuideFocusZone.Channel) {
        requesters.find(GuideFocusKey.Channel(channelId))?.requestFocus()
    }
    // fromChannelRow is true whenever a channel is focused, even if focus was in a programme cell.
    // That cell was pulled back to the channel above.
    shiftTime(
        horizontalOffset,
        timelineViewportWidthPx,
        horizontalMaxOffsetPx,
        loadedState,
        loadEarlier,
        loadLater,
        scope,
        timelineJob,
        pendingTimelineOffset,
        restoreFocusAfterLoad,
        direction,
        channelId != null
    )
}

private fun onDpad(
    loadedState: LiveGuideUiState.Loaded?,
    visibleRows: List<LiveGuideRow>,
    remoteMode: Boolean,
    keysBlocked: MutableState<Boolean>,
    loadPrevious: () -> Unit,
    loadNext: () -> Unit,
    requesters: GuideFocusRegistry<FocusRequester>,
    focusNode: MutableState<GuideFocusNode>,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    previousFocusNode: MutableState<GuideFocusNode>,
    onFocusMoved: () -> Unit,
    focusIntent: MutableState<GuideFocusIntent>,
    event: KeyEvent
): Boolean {
    // Returning false leaves blocked keys unconsumed, so they reach other handlers.
    if (keysBlocked.value) return false
    // Only the first ACTION_DOWN of a press is handled. Key-ups and auto-repeats pass through
    // unconsumed.
    if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
    val shortcut = guideShortcutFor(event.keyCode)
    if (shortcut != null) {
        // Shortcut keys are consumed even before the guide has loaded, so they do nothing rather
        // than falling through.
        if (loadedState == null) return true
        when (shortcut) {
            GuideShortcut.EarlierTime -> shiftTimeFromRemote(
                requesters, focusNode, horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx,
                loadedState, loadEarlier, loadLater, scope, timelineJob, pendingTimelineOffset,
                restoreFocusAfterLoad, GuideEdgeDirection.Earlier
            )
            GuideShortcut.LaterTime -> shiftTimeFromRemote(
                requesters, focusNode, horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx,
                loadedState, loadEarlier, loadLater, scope, timelineJob, pendingTimelineOffset,
                restoreFocusAfterLoad, GuideEdgeDirection.Later
            )
            // The key is consumed even when no previous page exists.
            GuideShortcut.PreviousPage -> if (loadedState.hasPreviousPage) {
                restoreFocusAfterLoad.value = true
                loadPrevious()
            }
            GuideShortcut.NextPage -> if (loadedState.hasNextPage) {
                restoreFocusAfterLoad.value = true
                loadNext()
            }
        }
        return true
    }
    // Keys that are neither shortcuts nor D-pad directions return false.
    val direction = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> GuideDirection.Up
        KeyEvent.KEYCODE_DPAD_DOWN -> GuideDirection.Down
        KeyEvent.KEYCODE_DPAD_LEFT -> GuideDirection.Left
        KeyEvent.KEYCODE_DPAD_RIGHT -> GuideDirection.Right
        else -> return false
    }
    // D-pad keys are swallowed until a Loaded state exists.
    if (loadedState == null) return true
    queue(
        onFocusMoved,
        remoteMode,
        focusNode,
        focusIntent,
        LiveGuideFocusGraph.move(
            focusNode.value,
            direction,
            visibleRows,
            loadedState.hasPreviousPage,
            loadedState.hasNextPage,
            previousFocusNode.value,
            loadedState.hasEarlierTime,
            loadedState.hasLaterTime,
            remoteMode
        )
    )
    return true
}

/*
 * Draws one channel row of the live guide: a channel button, then a clipped timeline that scrolls
 * sideways with the shared animated offset. LiveGuideRowItem holds state common to all rows, and
 * its invoke is called per lazy-list item with the row index. Each focusable cell gets a requester
 * registered in focusRegistry under a Channel, Empty or Programme key, with a callback that bumps
 * registryVersion. Programme blocks are placed from the loaded visible window and the pixel scale,
 * while their label and visual state come from the unclipped entries in originalsByChannel and the
 * shared guide clock.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusRegistry
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveGuideGeometry
import com.melsazo.app.shared.epg.LiveGuideProgramme
import com.melsazo.app.shared.epg.LiveGuideRow
import com.melsazo.app.shared.epg.LiveGuideUiState

import java.text.DateFormat
import java.util.Date

import kotlin.math.roundToInt

/**
 * Holds values shared by every row, so one instance serves all indices. Sizes passed to
 * Modifier.width or offset(x =) are applied as dp, but horizontalOffset is applied as pixels
 * through IntOffset.
 */
internal class LiveGuideRowItem(
    private val items: List<LiveGuideRow>,
    private val focusRegistry: GuideFocusRegistry<FocusRequester>,
    private val selectedChannelId: LiveChannelId?,
    private val colors: ForgeCinematicColors,
    private val registryVersion: MutableIntState,
    private val showNumberColumn: Boolean,
    private val play: (LiveChannelId) -> Unit,
    private val timelineViewportWidth: Float,
    private val focused: MutableState<GuideFocusNode>,
    private val footerReturn: MutableState<GuideFocusNode?>,
    private val timelineContentWidth: Float,
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
    private val timeMarks: List<Long>,
    private val timelineEdgeInset: Float,
    private val timelineScheduleWidth: Float,
    private val loaded: LiveGuideUiState.Loaded,
    private val pixelsPerHour: Float,
    private val originalsByChannel: Map<LiveChannelId, Map<String, LiveGuideProgramme>>,
    private val pixelsPerMillis: Float,
    private val guideTimeFormatter: DateFormat,
    private val density: Density,
    private val timelineEdgeInsetPx: Float,
    private val timelineViewportWidthPx: Float,
    private val guideClockMillis: MutableLongState
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val row = items[index]
        // The remembered lambda keeps one callback instance across recompositions; incrementing
        // registryVersion is a state write, so anything reading that counter recomposes.
        val channelRequester = rememberRegisteredGuideFocusRequester(GuideFocusKey.Channel(row.channelId), focusRegistry, remember { { registryVersion.intValue += 1 } })
        // A null selectedChannelId matches no row, so no row gets the surface1 background.
        val rowSelected = row.channelId == selectedChannelId
        Row(
            modifier = Modifier.height(30.dp).fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(if (rowSelected) colors.surface1 else Color.Transparent),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Moving focus to the channel column keeps the current referenceMillis instead of
            // taking one from a programme, so the time position survives the move.
            ForgeGuideChannelButton(row.channelName, row.channelNumber, row.logoUrl, rowSelected, showNumberColumn, remember(play, row) { GuideRowPlayAction(play, row) }, Modifier.width(GuideCinematicLayout.channelColumnWidth).fillMaxHeight().focusRequester(channelRequester).then(focusMarkerModifier(focused, footerReturn, GuideFocusNode(GuideFocusZone.Channel, row.channelId, null, focused.value.referenceMillis))))
            // The viewport is exactly timelineViewportWidth wide and clips anything the scrolled
            // content pushes outside it.
            Box(modifier = Modifier.width(timelineViewportWidth.dp).fillMaxHeight().clipToBounds()) {
                // unbounded wrapContentWidth lets the inner box take the full timelineContentWidth
                // even when wider than the viewport. The offset lambda reads horizontalOffset
                // during placement, so animation frames move content without recomposing; for
                // example, 120.6 px becomes an offset of -121 px.
                Box(modifier = Modifier.wrapContentWidth(align = Alignment.Start, unbounded = true).width(timelineContentWidth.dp).fillMaxHeight().offset { IntOffset(-horizontalOffset.value.roundToInt(), 0) }) {
                    // Hour grid lines, without the first and last mark
                    timeMarks.drop(1).dropLast(1).forEach { markMillis -> Box(modifier = Modifier.offset(x = (timelineEdgeInset + ((markMillis - loaded.visibleWindowStartMillis).toFloat() / 3_600_000f * pixelsPerHour)).dp).width(1.dp).fillMaxHeight().background(colors.line.copy(alpha = 0.08f))) }
                    // A row with no programmes still gets one focusable cell, so focus can land on
                    // this channel's timeline.
                    if (row.programmes.isEmpty()) {
                        // The Empty key is separate from the Channel key, so both requesters
                        // coexist for the row.
                        val emptyRequester = rememberRegisteredGuideFocusRequester(GuideFocusKey.Empty(row.channelId), focusRegistry, remember { { registryVersion.intValue += 1 } })
                        // The band spans the whole schedule width and is given the rounded scroll
                        // offset as a lambda, so it reads the value only when it calls it.
                        ForgeGuideEmptyBand(remember(horizontalOffset) { { horizontalOffset.value.roundToInt() } }, Modifier.offset(x = timelineEdgeInset.dp).width(timelineScheduleWidth.dp).fillMaxHeight().padding(horizontal = 1.dp))
                        // The button is a fixed 220 dp block at the leading inset, and its node
                        // keeps the current referenceMillis like the channel node.
                        ForgeGuideEmptyProgrammeButton(remember(play, row) { GuideRowPlayAction2(play, row) }, Modifier.offset(x = timelineEdgeInset.dp).width(220.dp).fillMaxHeight().padding(horizontal = 1.dp).focusRequester(emptyRequester).then(focusMarkerModifier(focused, footerReturn, GuideFocusNode(GuideFocusZone.Empty, row.channelId, null, focused.value.referenceMillis))))
                    }
                    // key(programme.id) ties each block's remembered requester, position and label
                    // to its id rather than its list position.
                    row.programmes.forEach { programme ->
                        key(programme.id) {
                            // Unclipped programme, used for the time label and the visual state
                            val original = originalsByChannel.getValue(row.channelId).getValue(programme.id)
                            // Every channel and programme id shown must exist in
                            // originalsByChannel, since getValue throws NoSuchElementException
                            // otherwise.
                            val programmeRequester = rememberRegisteredGuideFocusRequester(GuideFocusKey.Programme(row.channelId, programme.id), focusRegistry, remember { { registryVersion.intValue += 1 } })
                            // Recomputed only when the programme start, window start or scale
                            // changes, so a clock tick does not redo geometry.
                            val left = remember(programme.startMillis, loaded.visibleWindowStartMillis, pixelsPerMillis) { LiveGuideGeometry.position(programme.startMillis, loaded.visibleWindowStartMillis, pixelsPerMillis) }
                            // Width takes both window bounds, so a programme crossing either edge
                            // is sized from the visible window passed in.
                            val width = remember(programme.startMillis, programme.stopMillis, loaded.visibleWindowStartMillis, loaded.visibleWindowEndMillis, pixelsPerMillis) { LiveGuideGeometry.width(programme.startMillis, programme.stopMillis, loaded.visibleWindowStartMillis, loaded.visibleWindowEndMillis, pixelsPerMillis) }
                            // The label appears only on blocks at least 150 wide: a 120-wide block
                            // shows no time. It formats the original start, so a programme that
                            // began before the window shows its real start time.
                            val timeLabel = remember(original.startMillis, width, guideTimeFormatter) { if (width >= 150f) guideTimeFormatter.format(Date(original.startMillis)) else null }
                            // Reading the clock here recomposes each programme block on every
                            // tick.
                            val guideCurrentMillis = guideClockMillis.longValue
                            // The state is judged from the unclipped start and stop, not the
                            // window-limited ones.
                            val visualState = guideProgrammeVisualState(guideCurrentMillis, original.startMillis, original.stopMillis)
                            // Only the Current block computes progress; past and future blocks
                            // pass 0.
                            val progress = if (visualState == GuideProgrammeVisualState.Current) guideProgress(guideCurrentMillis, programme.startMillis, programme.stopMillis) else 0f
                            // The first gives how many px of the block's start sit left of the
                            // leading edge, the second how many px of its end sit past the right
                            // edge; the label keeps clear of both.
                            ForgeGuideProgrammeButton(programme.title, timeLabel, visualState, progress, remember(play, row) { GuideRowPlayAction3(play, row) }, Modifier.offset(x = (timelineEdgeInset + left).dp).width(width.dp).fillMaxHeight().padding(horizontal = 1.dp).clipToBounds().focusRequester(programmeRequester).then(focusMarkerModifier(focused, footerReturn, GuideFocusNode(GuideFocusZone.Programme, row.channelId, programme.id, programme.startMillis))), remember(left, density, horizontalOffset, timelineEdgeInsetPx) { GuideStartEdgeOffset(timelineEdgeInset, left, density, horizontalOffset, timelineEdgeInsetPx) }, remember(left, width, density, horizontalOffset, timelineViewportWidthPx, timelineEdgeInsetPx) { GuideEndEdgeOffset(timelineEdgeInset, left, width, density, horizontalOffset, timelineViewportWidthPx, timelineEdgeInsetPx) })
                        }
                    }
                }
            }
        }
    }
}

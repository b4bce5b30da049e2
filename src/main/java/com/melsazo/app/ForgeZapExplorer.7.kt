package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.live.LiveChannelRow

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ZapChannelRow(
    row: LiveChannelRow,
    roles: ZapRowRoles,
    nowMillis: Long,
    onFocused: () -> Unit,
    onUnfocused: () -> Unit,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ForgeCinematicColors
    // Keyed on row.id so a slot that is reused for a different channel starts out unfocused.
    var focused by remember(row.id) { mutableStateOf(false) }
    // Rebuilt at most once per minute of the clock.
    val model = remember(row.name, row.epg, nowMillis / 60_000L) {
        forgeLiveRowModel(row, nowMillis)
    }
    val status = zapRowStatus(roles, model.epg != null)
    val rowShape = RoundedCornerShape(8.dp)
    // One colour is shared by the stripe, the channel number and the tuned glyph, so all three
    // switch together when playback stops.
    val tunedRole = if (roles.tunedActive) c.accent else c.text3
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight)
            .onFocusChanged {
                // Compared with the previous value before it is overwritten, so each callback
                // fires only on a real change and never on a repeated event with the same state.
                if (it.isFocused && !focused) onFocused()
                if (!it.isFocused && focused) onUnfocused()
                focused = it.isFocused
            }
            .clip(rowShape)
            .background(
                when {
                    // Focus wins over the tuned tint, so a focused tuned row shows the focus
                    // colour.
                    focused -> c.focus
                    roles.tuned -> c.accentSoft
                    else -> Color.Transparent
                },
            )
            .then(
                if (roles.requested && !roles.tuned) {
                    // The outline marks a channel that was asked for but is not yet tuned. Once it
                    // is tuned, the stripe replaces the outline.
                    Modifier.border(
                        1.5.dp,
                        c.accent.copy(alpha = if (focused) 1f else 0.7f),
                        rowShape,
                    )
                } else {
                    Modifier
                },
            )
            // Stripe on the tuned row, coloured by whether it is on air.
            .drawBehind {
                // This sits after the background and inside the clip in the chain, so the stripe
                // paints over the background and the rounded corners trim it.
                if (roles.tuned) {
                    drawRect(
                        color = tunedRole,
                        size = Size(3.dp.toPx(), size.height),
                    )
                }
            }
            .clickable(onClick = onSelect, role = androidx.compose.ui.semantics.Role.Button)
            .padding(start = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing number still takes up the 30dp column, so names stay lined up across rows.
        Text(
            text = row.number?.toString() ?: "",
            modifier = Modifier.width(30.dp),
            style = ForgeCinematicType.caption.copy(
                color = when {
                    focused -> TextOnFocus2
                    roles.tuned -> tunedRole
                    else -> c.text3
                },
                textAlign = TextAlign.End,
            ),
            maxLines = 1,
        )
        LiveLogo(row.logoUrl, model.name.name, RowLogoW, RowLogoH)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Parsed name with its first quality tag.
                Text(
                    text = model.name.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = ForgeCinematicType.titleM.copy(
                        color = if (focused) c.textOnFocus else c.text1,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the first quality tag is shown, to keep the row on one line.
                model.name.quality.firstOrNull()?.let { ZapQualityTag(it, focused) }
                if (row.isFavorite) {
                    ForgeTvHeartIcon(
                        active = true,
                        tint = if (focused) GoldOnFocus else c.gold,
                        size = 11.dp,
                    )
                }
                if (roles.previous) {
                    ZapPreviousTag(focused)
                }
                // Tuned row only: on air or not playing.
                if (roles.tuned) {
                    // Resolved here because the semantics block below is not composable and cannot
                    // call stringResource.
                    val stateLabel = stringResource(
                        if (roles.tunedActive) R.string.zap_on_air else R.string.zap_not_playing,
                    )
                    ForgeGlyphTuned(
                        color = if (focused) AccentOnFocus else tunedRole,
                        modifier = Modifier.semantics { contentDescription = stateLabel },
                        size = 11.dp,
                    )
                }
            }
            when (status) {
                // Name adds no second line, so only the title row shows.
                ZapRowStatus.Name -> Unit
                ZapRowStatus.Requested -> {
                    Text(
                        text = stringResource(R.string.zap_tuning),
                        style = ForgeCinematicType.caption.copy(
                            color = if (focused) AccentOnFocus else c.accent,
                            lineHeight = 15.sp,
                        ),
                        maxLines = 1,
                    )
                }
                ZapRowStatus.Guide -> {
                    val epg = model.epg
                    // The status does not narrow the type of model.epg, so this null check is
                    // still needed for the smart cast.
                    if (epg != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = epg.now.title,
                                modifier = Modifier.weight(1f),
                                style = ForgeCinematicType.caption.copy(
                                    color = if (focused) LiveOnFocus else c.text2,
                                    lineHeight = 15.sp,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            ForgeCinematicProgressBar(
                                progress = epg.now.progress,
                                modifier = Modifier.width(28.dp),
                                color = if (focused) LiveOnFocus else c.live,
                                height = 3.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

private val RowHeight = 42.dp
private val RowLogoW = 44.dp
private val RowLogoH = 28.dp
/**
 * These colours stand in for the theme colours while the row is focused and its background is
 * c.focus.
 */
private val TextOnFocus2 = Color(0xFF3A4654)
private val LiveOnFocus = Color(0xFFC62F3A)
private val AccentOnFocus = Color(0xFF0B7A8E)
private val GoldOnFocus = Color(0xFF8C6418)

package com.melsazo.app

import androidx.compose.foundation.background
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.live.LiveChannelRow

@Composable
private fun LiveChannelEntry(
    row: LiveChannelRow,
    nowMillis: Long,
    tuned: Boolean,
    numberWidth: Dp,
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ForgeCinematicColors
    // Keyed by row.id so a slot reused for another channel starts unfocused instead of inheriting
    // the previous row's focus flag.
    var focused by remember(row.id) { mutableStateOf(false) }
    // onFocus is true only when the combined state resolves to Focused, so the accent colours
    // below follow rowState rather than the raw focus flag.
    val rowState = forgeLiveRowState(focused, tuned)
    val onFocus = rowState == ForgeLiveRowState.Focused
    // The model is rebuilt at most once per minute of wall-clock time.
    val model = remember(row.name, row.epg, nowMillis / 60_000L) { forgeLiveRowModel(row, nowMillis) }
    val shape = RoundedCornerShape(8.dp)

    // Modifier order matters: clip comes before background so the fill gets rounded corners, and
    // padding comes last so the pressable area and fill span the whole row while only the content
    // is inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(ChannelRowHeight)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when (rowState) {
                    ForgeLiveRowState.Focused -> c.focus
                    ForgeLiveRowState.Playing -> c.accentSoft
                    ForgeLiveRowState.Rest -> Color.Transparent
                },
            )
            .forgeTvRowPressable(
                onClick = onClick,
                onLongClick = onLongClick,
                longClickLabel = stringResource(R.string.live_actions_title),
            )
            .padding(start = 6.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A zero width drops the number column entirely. A positive width keeps the column even
        // when row.number is null, so names stay aligned across rows.
        if (numberWidth > 0.dp) {
            Text(
                text = row.number?.toString().orEmpty(),
                modifier = Modifier.width(numberWidth),
                style = ForgeCinematicType.caption.copy(
                    color = when (rowState) {
                        ForgeLiveRowState.Focused -> TextSecondaryOnFocus
                        ForgeLiveRowState.Playing -> c.accent
                        ForgeLiveRowState.Rest -> c.text3
                    },
                    textAlign = TextAlign.End,
                ),
                maxLines = 1,
            )
        }
        LiveLogo(row.logoUrl, model.name.name, RowLogoW, RowLogoH)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets a long name shrink and ellipsize to make room for the
                // badges, but keeps the badges right after a short name.
                Text(
                    text = model.name.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = ForgeCinematicType.titleM.copy(
                        color = when (rowState) {
                            ForgeLiveRowState.Focused -> c.textOnFocus
                            else -> c.text1
                        },
                        fontSize = 14.sp,
                        lineHeight = 17.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                model.name.quality.forEach { tag -> QualityTag(tag, onFocus) }
                if (row.isFavorite) {
                    // Resolved here because stringResource is composable and cannot be called
                    // inside the semantics block.
                    val favCd = stringResource(R.string.catalog_badge_favorite)
                    ForgeTvHeartIcon(
                        true,
                        if (onFocus) GoldOnFocus else c.gold,
                        Modifier.semantics { contentDescription = favCd },
                        11.dp,
                    )
                }
                if (tuned) {
                    val nowPlayingDescription = stringResource(R.string.live_badge_playing)
                    ForgeGlyphTuned(
                        if (onFocus) AccentOnFocus else c.accent,
                        Modifier.semantics { contentDescription = nowPlayingDescription },
                        11.dp,
                    )
                }
            }
            // With no EPG the second line is left out, and Arrangement.Center keeps the name line
            // vertically centred.
            model.epg?.let { epg ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title takes the leftover width, so the fixed 26dp progress bar always
                    // stays at the right end.
                    Text(
                        text = epg.now.title,
                        modifier = Modifier.weight(1f),
                        style = ForgeCinematicType.caption.copy(
                            color = if (onFocus) LiveOnFocus else c.live,
                            lineHeight = 15.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ForgeCinematicProgressBar(
                        epg.now.progress,
                        Modifier.width(26.dp),
                        if (onFocus) LiveOnFocus else c.live,
                        3.dp,
                    )
                }
            }
        }
    }
}

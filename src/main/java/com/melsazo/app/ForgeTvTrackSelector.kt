package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.presentation.playback.PlaybackTrack

/**
 * Track picker of the live player: the stream's default choice, Off when [allowOff], then every
 * supported track, the selected one marked with a check. Each choice closes through its own
 * callback; Back calls [onClose].
 */
@Composable
internal fun ForgeTvTrackSelector(
    title: String,
    tracks: List<PlaybackTrack>,
    allowOff: Boolean,
    onDefault: () -> Unit,
    onOff: () -> Unit,
    onTrack: (PlaybackTrack) -> Unit,
    onClose: () -> Unit,
) {
    val actions = buildList {
        add(ForgeTvContextMenuAction(stringResource(R.string.cplayer_option_auto), onDefault))
        if (allowOff) add(ForgeTvContextMenuAction(stringResource(R.string.cplayer_option_off), onOff))
        tracks.filter { it.supported }.forEach { track ->
            add(
                ForgeTvContextMenuAction(
                    label = track.label,
                    onClick = { onTrack(track) },
                    icon = if (track.selected) {
                        { ForgeGlyphCheck(ForgeTvColors.accent) }
                    } else {
                        null
                    },
                ),
            )
        }
    }
    ForgeTvContextMenu(
        title = title,
        subtitle = stringResource(R.string.cplayer_tracks_source),
        focusKey = title,
        initialInputState = TvContextMenuInputState.Armed,
        onDismiss = onClose,
        actions = actions,
    )
}

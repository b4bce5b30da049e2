package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.domain.connection.ConnectionType

/**
 * Two-card picker; selecting a card only reports its ConnectionType through onChoose, and
 * navigation stays with the caller.
 */
@Composable
internal fun ForgeConnectionTypePicker(
    onBack: () -> Unit,
    onChoose: (ConnectionType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three requesters are remembered so the same instances stay bound across recompositions;
    // the focusProperties links below point at these exact objects.
    val xtreamFocus = remember { FocusRequester() }
    val m3uFocus = remember { FocusRequester() }
    val topFocus = remember { FocusRequester() }

    // The Xtream card takes the initial focus once the first frame is laid out.
    LaunchedEffect(xtreamFocus) {
        requestFocusAfterFrame(xtreamFocus)
    }

    // topFocus is shared with the scaffold so Up from either card returns to the same header
    // target, and down from the scaffold enters at the Xtream card.
    ConnectionsScaffold(
        title = stringResource(R.string.conn_add),
        subtitle = stringResource(R.string.conn_subtitle_source_type),
        onBack = onBack,
        modifier = modifier,
        primaryContentFocus = topFocus,
        contentFocusSink = {
            down = xtreamFocus
        },
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConnectionTypeCard(
                    type = ConnectionType.Xtream,
                    title = "Xtream",
                    description = stringResource(R.string.conn_type_xtream_description),
                    onClick = { onChoose(ConnectionType.Xtream) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(xtreamFocus)
                        .focusProperties {
                            up = topFocus
                            // Left and right are linked explicitly so the D-pad moves between the
                            // two cards.
                            right = m3uFocus
                        },
                )
                ConnectionTypeCard(
                    type = ConnectionType.M3u,
                    title = stringResource(R.string.rail_account_m3u),
                    description = stringResource(R.string.conn_type_m3u_description),
                    onClick = { onChoose(ConnectionType.M3u) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(m3uFocus)
                        .focusProperties {
                            up = topFocus
                            left = xtreamFocus
                        },
                )
            }
        }
    }
}

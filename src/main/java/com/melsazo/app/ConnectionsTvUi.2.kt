package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionType

@Composable
fun ForgeConnectionsEmpty(
    onBack: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // The key is remembered and never changes, so this runs once when the screen enters
    // composition. The Add button is the only control holding this requester, so it gets initial
    // focus for D-pad navigation.
    LaunchedEffect(focusRequester) { focusRequester.requestFocusAfterFrame() }
    ConnectionsScaffold(
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_choose_content),
        onBack = onBack,
        modifier = modifier,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Capped at 520dp so the card stays compact on wide TV screens. Clip comes before
            // background so the surface fill follows the rounded corners, and the border uses the
            // same shape.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.large))
                    .background(ForgeTvColors.surface)
                    .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                    .padding(horizontal = 40.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ForgeConnectionTypeIcon(
                    type = ConnectionType.Xtream,
                    tint = ForgeTvColors.accent,
                    modifier = Modifier.size(42.dp),
                )
                Text(
                    text = stringResource(R.string.conn_empty_title),
                    color = ForgeTvColors.textPrimary,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.conn_empty_message),
                    color = ForgeTvColors.textSecondary,
                    fontSize = 14.sp,
                )
                // Stacks with the 10dp arrangement spacing on both sides, giving a 24dp gap (10 +
                // 4 + 10) above the button.
                Spacer(Modifier.height(4.dp))
                // This modifier attaches the requester. Without it the focus request above has no
                // target.
                ForgeTvButton(
                    text = stringResource(R.string.conn_add),
                    onClick = onAdd,
                    modifier = Modifier.focusRequester(focusRequester),
                    scale = 1f,
                ) {
                    // The button text already labels the action, so the icon is decorative.
                    Icon(Icons.Rounded.Add, contentDescription = null)
                }
                Text(
                    text = stringResource(R.string.conn_disclaimer),
                    style = ForgeTvTypography.metadata,
                )
            }
        }
    }
}

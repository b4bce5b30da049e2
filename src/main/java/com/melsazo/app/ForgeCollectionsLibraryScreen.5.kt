package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionType

/**
 * Empty state for the collections library: message and create action on the left, a purely
 * decorative tile stack on the right.
 */
@Composable
private fun EmptyLibrary(
    type: ConnectionType,
    focus: FocusRequester,
    onCreate: () -> Unit
) {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column whatever width the fixed 360dp tile box leaves over.
        Column(modifier = Modifier.weight(1f).padding(end = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Box(modifier = Modifier.width(28.dp).height(2.dp).background(ForgeCinematicColors.accent))
            Text(stringResource(R.string.collections_empty_title), maxLines = 2, style = ForgeCinematicType.display.copy(fontSize = 38.sp, lineHeight = 42.sp))
            // Only Xtream connections get the general body text; every other connection type gets
            // the live variant.
            val body = if (type == ConnectionType.Xtream) {
                stringResource(R.string.collections_empty_body)
            } else {
                stringResource(R.string.collections_empty_body_live)
            }
            Text(body, modifier = Modifier.width(440.dp), maxLines = 4, style = ForgeCinematicType.body.copy(fontSize = 15.sp, lineHeight = 22.sp))
            Spacer(Modifier.height(4.dp))
            // The caller's FocusRequester is attached to the create button, so focus requested
            // through it lands on the only action here.
            ForgeCinematicPrimaryButton(
                label = stringResource(R.string.collections_create_first),
                onClick = onCreate,
                modifier = Modifier.focusRequester(focus)
            ) {
                // The button already has a text label, so the icon carries no description of its
                // own.
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
        // Three stacked placeholder tiles fanned on the right.
        Box(modifier = Modifier.width(360.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // Each entry is (tint index, offset in dp, alpha), with offsets symmetric around the
            // centre.
            val layers = listOf(
                Triple(0, -46, 0.3f),
                Triple(1, 0, 0.55f),
                Triple(2, 46, 1.0f)
            )
            // Later tiles draw on top, so the fully opaque index 2 is in front. Offset -46 gives x
            // = -27.6dp and y = -46dp, fanning the faint tiles up and to the left.
            layers.forEach { (index, offset, alpha) ->
                val tint = listOf(
                    ForgeCollectionNeutralTint,
                    ForgeCollectionTint(Color(0xFF0E2A33), Color(0xFF1F5C6B)),
                    ForgeCollectionTint(Color(0xFF2E2210), Color(0xFF6E5126))
                )[index]
                // alpha comes before the clip, background and border, so it fades the whole tile,
                // border included.
                Box(
                    modifier = Modifier
                        .offset(x = (0.6f * offset).dp, y = offset.dp)
                        .width(250.dp)
                        .aspectRatio(16f / 9f)
                        .alpha(alpha)
                        .clip(RoundedCornerShape(ForgeCinematicShapes.tile))
                        .background(Brush.linearGradient(listOf(tint.glow, tint.deep)))
                        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(ForgeCinematicShapes.tile))
                ) {
                    Box(modifier = Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                            Box(modifier = Modifier.width(110.dp).height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.22f)))
                            Box(modifier = Modifier.width(70.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.12f)))
                        }
                    }
                }
            }
        }
    }
}

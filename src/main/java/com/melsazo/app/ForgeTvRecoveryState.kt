/*
 * Shows a full-screen, centered recovery panel: a brand logo above a bordered card with a title, a
 * message and one or two buttons. One FocusRequester is created per composition, attached to the
 * primary button, and used by a launched effect after a frame has passed, so a remote user lands
 * on the primary action without navigating. The secondary button is optional and is shown only
 * when both its label and its callback are supplied.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos
import androidx.tv.material3.Text

@Composable
fun ForgeTvRecoveryState(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    // remember keeps the same requester across recompositions, so the effect and the button
    // modifier always refer to one instance.
    val primaryFocus = remember { FocusRequester() }
    // Wait one frame so the button is attached before requesting focus.
    LaunchedEffect(actionLabel) {
        withFrameNanos { }
        // The effect is keyed on actionLabel, so focus returns to the primary button whenever
        // that label changes; changes to other parameters alone do not move focus.
        primaryFocus.requestFocus()
    }

    Box(modifier = modifier.fillMaxSize().background(ForgeTvColors.background), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The aspect ratio sets the logo height from its width: 170 dp divided by 3.4509804
            // gives about 49.3 dp tall.
            ForgeBrandLogo(modifier = Modifier.width(170.dp).aspectRatio(3.4509804f))
            Spacer(Modifier.height(24.dp))
            // Modifier order matters here: background and border are applied before padding, so
            // both cover the padded area and the text sits 34 dp and 27 dp inside the outline;
            // widthIn only caps the width at 620 dp on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .background(
                        ForgeTvColors.surface.copy(alpha = 0.74f),
                        RoundedCornerShape(ForgeTvShapes.large),
                    )
                    .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                    .padding(horizontal = 34.dp, vertical = 27.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = ForgeTvColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                Text(message, color = ForgeTvColors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    ForgeTvButton(actionLabel, onAction, modifier = Modifier.focusRequester(primaryFocus), primary = true)
                    // If only one of the two is given, no secondary button is drawn and nothing
                    // signals the mismatch.
                    if (secondaryLabel != null && onSecondary != null) {
                        ForgeTvButton(secondaryLabel, onSecondary, primary = false)
                    }
                }
            }
        }
    }
}

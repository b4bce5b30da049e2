package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

// Lays out the header with a back button, title, subtitle and optional header
// action above the screen content.
@Composable
private fun ConnectionsScaffold(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backFocusRequester: FocusRequester? = null,
    backFocusProperties: FocusProperties.() -> Unit = {},
    headerAction: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Three evenly spaced stops: the gradient reaches the background colour at half height and
    // stays solid below.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0D1A28), ForgeTvColors.background, ForgeTvColors.background)))
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = 22.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The focus requester is attached only when one is given, so callers can move
                // focus to the back button; the focus properties always apply and default to none.
                ForgeTvBackButton(
                    onClick = onBack,
                    modifier = Modifier
                        .then(if (backFocusRequester != null) Modifier.focusRequester(backFocusRequester) else Modifier)
                        .focusProperties(backFocusProperties)
                )
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("MELSAZO", style = ForgeTvTypography.eyebrow)
                    Text(title, style = ForgeTvTypography.screenTitle)
                    Text(subtitle, style = ForgeTvTypography.metadata)
                }
                // Takes the leftover row width so the header action sits at the right edge; with
                // no action, nothing is drawn there.
                Spacer(Modifier.weight(1f))
                headerAction?.invoke()
            }
            Spacer(Modifier.height(16.dp))
            // Gives the content all height left below the header, which needs the column to fill
            // the screen.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                content()
            }
        }
    }
}

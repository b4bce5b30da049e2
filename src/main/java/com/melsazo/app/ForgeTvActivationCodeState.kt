/*
 * Renders the TV activation screen: a centered brand logo above a translucent bordered card with a
 * title, instructions, the activation code, the activation address, an expiry countdown and a
 * waiting note. The composable holds no state of its own. The caller supplies the code and the
 * seconds left, and must recompose with new values for the countdown to move.
 * activationCountdownText turns those seconds into the text placed in the expiry string resource.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Formats the remaining time as MM:SS, treating negative values as zero.
internal fun activationCountdownText(remainingSeconds: Long): String {
    // Clamping first keeps both the division and the remainder non-negative, so -5 prints "00:00".
    val safeRemaining = remainingSeconds.coerceAtLeast(0L)
    val minutes = safeRemaining / 60L
    val seconds = safeRemaining % 60L
    // padStart only adds zeros and never truncates: 125 seconds gives "02:05", while 6000 gives
    // "100:00" because minutes are not capped.
    return minutes.toString().padStart(2, '0') + ":" + seconds.toString().padStart(2, '0')
}

@Composable
internal fun ForgeTvActivationCodeState(
    displayCode: String,
    remainingSeconds: Long,
) {
    // Fills the whole screen with the background color and centers the content both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ForgeTvColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The aspect ratio derives the logo height from its 170dp width, about 49dp.
            ForgeBrandLogo(
                null,
                Modifier
                    .width(170.dp)
                    .aspectRatio(3.4509804f),
            )
            Spacer(modifier = Modifier.height(24.dp))
            // widthIn caps the card at 560dp but lets it shrink to fit its content. Background and
            // border share one rounded shape, so the fill and outline corners match.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .background(ForgeTvColors.surface.copy(alpha = 0.74f), RoundedCornerShape(ForgeTvShapes.large))
                    .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                    .padding(horizontal = 34.dp, vertical = 27.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.act_title),
                    color = ForgeTvColors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // The address passed into the instructions is the same literal shown again below
                // the code, so both must be changed together.
                Text(
                    stringResource(R.string.act_instructions, "tv-portal.example/activate"),
                    color = ForgeTvColors.textSecondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // The code is shown exactly as given; the wide letter spacing separates its
                // characters.
                Text(
                    displayCode,
                    color = ForgeTvColors.accent,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 5.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "tv-portal.example/activate",
                    color = ForgeTvColors.textPrimary,
                    fontSize = 17.sp,
                )
                Spacer(Modifier.height(18.dp))
                // Recomputed only when a recomposition brings a new remainingSeconds.
                Text(
                    stringResource(R.string.act_code_expires, activationCountdownText(remainingSeconds)),
                    color = ForgeTvColors.textMuted,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.act_waiting),
                    color = ForgeTvColors.textMuted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

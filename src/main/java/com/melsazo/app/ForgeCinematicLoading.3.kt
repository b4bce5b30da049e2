package com.melsazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Splash screen: the brand logo centered on the stage, with the progress line revealed
// below it after a delay. The whole screen is announced as a single description.
@Composable
fun ForgeCinematicSplash(
    modifier: Modifier = Modifier,
    progress: ForgeLoadProgress = ForgeLoadProgress.Indeterminate
) {
    // Reading the string here in composition lets the semantics block below use a plain value.
    val announce = stringResource(R.string.loading_splash_announce)
    // Clearing semantics hides the logo and progress line from accessibility services, so only
    // this one description is read.
    ForgeCinematicBrandStage(
        modifier.clearAndSetSemantics { contentDescription = announce }
    ) {
        ForgeBrandLogo(
            null,
            Modifier
                .align(Alignment.Center)
                .size(ForgeSplashLogoWidth, ForgeSplashLogoHeight)
        )
        // Both children are centered, so the padding includes the logo height to push the line
        // below the logo.
        Box(
            Modifier
                .align(Alignment.Center)
                .padding(top = ForgeSplashLogoHeight + 44.dp)
                .width(132.dp)
        ) {
            ForgeDelayedReveal {
                ForgeSignalLine(progress = progress)
            }
        }
    }
}

private val ForgeSplashLogoWidth = 210.dp

/**
 * Also sets the progress line's offset, so changing it moves the line.
 */
private val ForgeSplashLogoHeight = 61.dp

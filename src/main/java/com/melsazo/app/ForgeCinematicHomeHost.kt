package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.updates.UpdateManifest

@Composable
fun ForgeCinematicHomeHost(
    state: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    restore: ForgeCinematicHomeSnapshot?,
    onSnapshot: (ForgeCinematicHomeSnapshot) -> Unit,
    licenseFooterStatus: LicenseFooterStatus,
    trialRemainingText: String?,
    onUnlock: () -> Unit,
    optionalUpdate: UpdateManifest?,
    updateDownloadFailureMessage: String?,
    onUpdateDownload: (UpdateManifest) -> Unit,
    onUpdateLater: (Int) -> Unit,
    epgLookup: (LiveChannelId) -> LiveEpgChannelUi? = { null },
    heroMeta: Map<String, HomeItemMeta> = emptyMap(),
    onStableFocus: (String?) -> Unit = {},
    allowHistoryRefocus: () -> Boolean = { true },
) {
    // Reduce-motion comes from the composition local and is handed to the theme so every cinematic
    // child sees the same setting.
    val reduceMotion = LocalForgeReduceMotion.current
    ForgeTvCinematicTheme(reduceMotion = reduceMotion) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ForgeCinematicColors.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The update card sits above the trial banner. "Later" reports the manifest's
                // latestVersionCode.
                if (optionalUpdate != null) {
                    UpdateAvailableCard(
                        update = optionalUpdate,
                        onDownload = { onUpdateDownload(optionalUpdate) },
                        onLater = { onUpdateLater(optionalUpdate.latestVersionCode) },
                        errorText = updateDownloadFailureMessage,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp),
                    )
                }
                if (trialRemainingText != null) {
                    HomeTrialBanner(
                        remainingText = trialRemainingText,
                        onUnlock = onUnlock,
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp),
                    )
                }
                // weight(1f) gives the home screen whatever height is left after the optional
                // banners and the bottom spacer, so showing a banner shrinks the screen rather
                // than pushing it off the bottom.
                ForgeCinematicHomeScreen(
                    state = state,
                    callbacks = callbacks,
                    modifier = Modifier.weight(1f),
                    snapshot = restore,
                    onSnapshot = onSnapshot,
                    // (update card shown, trial banner shown)
                    topBanners = (optionalUpdate != null) to (trialRemainingText != null),
                    epgLookup = epgLookup,
                    heroMeta = heroMeta,
                    onStableFocus = onStableFocus,
                    allowHistoryRefocus = allowHistoryRefocus,
                )
                // Keeps an 18dp strip below the home screen, where the version footer is drawn.
                Spacer(Modifier.height(18.dp))
            }
            // The footer is a child of the Box, not the Column, so it overlays the bottom-right
            // corner and takes no space from the column layout.
            Text(
                text = versionFooterText("3.0.1", licenseFooterStatus),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 6.dp),
                color = ForgeCinematicColors.text3.copy(alpha = 0.72f),
                fontSize = 9.sp,
            )
        }
    }
}

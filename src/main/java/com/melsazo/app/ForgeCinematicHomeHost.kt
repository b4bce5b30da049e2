/*
 * Builds the TV home layout: an optional update card and an optional trial banner stacked above
 * the main cinematic home screen, with a small version and license footer drawn in the bottom
 * right corner. ForgeCinematicHomeHost passes most of its inputs straight to
 * ForgeCinematicHomeScreen and adds only the banners and the footer around it. Each banner appears
 * only when its input is non-null. The pair of banner flags is passed down as a refocus key, so
 * the screen can put focus back when the layout shifts.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.updates.UpdateManifest

/**
 * restore brings a saved screen snapshot in, and onSnapshot sends new ones out. With the defaults,
 * the EPG lookup finds nothing, there is no hero metadata, and history refocus is always allowed.
 */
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
    // The reduce-motion setting is read from the composition local and handed to the theme, so the
    // theme's styling can follow it.
    val reduceMotion = LocalForgeReduceMotion.current
    ForgeTvCinematicTheme(reduceMotion = reduceMotion) {
        // A Box lets the footer text overlay the column at BottomEnd instead of taking its own row
        // in the vertical layout.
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
                // Later passes the manifest's latestVersionCode, not the whole manifest, so the
                // caller learns which version was put off.
                if (optionalUpdate != null) {
                    UpdateAvailableCard(
                        manifest = optionalUpdate,
                        onDownload = { onUpdateDownload(optionalUpdate) },
                        onLater = { onUpdateLater(optionalUpdate.latestVersionCode) },
                        downloadFailureMessage = updateDownloadFailureMessage,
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
                // weight(1f) gives the screen all the height left after the banners and the bottom
                // spacer. When a banner shows or hides, the screen's size and position change.
                ForgeCinematicHomeScreen(
                    state = state,
                    callbacks = callbacks,
                    modifier = Modifier.weight(1f),
                    restore = restore,
                    onSnapshot = onSnapshot,
                    // (update card shown, trial banner shown): a banner coming or going moves the
                    // screen, so focus is put back.
                    refocusKey = (optionalUpdate != null) to (trialRemainingText != null),
                    epgLookup = epgLookup,
                    heroMeta = heroMeta,
                    onStableFocus = onStableFocus,
                    allowHistoryRefocus = allowHistoryRefocus,
                )
                // Leaves an 18 dp strip under the screen, which is where the bottom-aligned footer
                // text is drawn.
                Spacer(Modifier.height(18.dp))
            }
            // The version name is the literal "3.0.1" and is combined with the license status by
            // versionFooterText. The text is dimmed to 72% alpha of text3.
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

/**
 * Trial notice above the home screen: the trial time left and an Unlock button that opens the
 * activation code.
 */
@Composable
internal fun HomeTrialBanner(
    remainingText: String,
    onUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape value is used for both background and border, so the border follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(ForgeCinematicShapes.card)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ForgeCinematicColors.surface1, shape)
            .border(1.dp, ForgeCinematicColors.line, shape)
            .padding(horizontal = ForgeCinematicSpacing.s18, vertical = ForgeCinematicSpacing.s8),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForgeCinematicBadge(
            text = stringResource(R.string.home_trial_banner_title),
            kind = ForgeCinematicBadgeKind.Gold,
        )
        // weight(1f) makes the text column fill the space between the badge and the button, which
        // pushes the Unlock button to the row's end. Both lines are capped at one line, and only
        // the message is ellipsized.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = remainingText, style = ForgeCinematicType.titleM, maxLines = 1)
            Text(
                text = stringResource(R.string.home_trial_banner_message),
                style = ForgeCinematicType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ForgeCinematicPrimaryButton(
            text = stringResource(R.string.home_trial_unlock),
            onClick = onUnlock,
        )
    }
}

/** The footer line: the version and whether this TV is licensed or on trial. */
@Composable
internal fun versionFooterText(versionName: String, status: LicenseFooterStatus): String =
    stringResource(
        R.string.home_version_footer,
        versionName,
        stringResource(
            when (status) {
                // The branch picks the inner string resource for the status, which becomes the
                // second format argument after the version name. For example, Trial with "3.0.1"
                // fills home_version_footer with "3.0.1" and the text of home_footer_trial.
                LicenseFooterStatus.Licensed -> R.string.home_footer_licensed
                LicenseFooterStatus.Trial -> R.string.home_footer_trial
            },
        ),
    )

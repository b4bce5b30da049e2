/*
 * Renders two full-screen loading views from a caller-supplied ForgeLoadProgress: a fixed overlay
 * with logo, title, subtitle, signal line and stage caption, and a preparation screen that adds a
 * percentage readout, a list of stage reports and an optional Cancel button. Neither composable
 * keeps its own state apart from a remembered FocusRequester, so each recomposition redraws purely
 * from the arguments passed in. The caller owns progress and cancellation; these functions only
 * display them and forward the cancel click.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Shared, reusable cinematic loading layer consumed by providerhub.
 *
 * These composables are pure presentation: they never fetch, build URLs or know
 * any provider. providerhub supplies the real load fraction, the current stage
 * label and the must-wait gate result; the UI only renders them honestly.
 */
data class ForgeLoadProgress(val stageLabel: String?, val fraction: Float?)

/** Branded full-screen overlay shown until providerhub's startup gate passes. */
@Composable
fun ForgeCinematicProviderLoadingOverlay(
    progress: ForgeLoadProgress,
    modifier: Modifier = Modifier
) {
    /**
     * Semantics are merged over the whole box and marked as a polite live region, so screen
     * readers announce changes to the state description without interrupting current speech;
     * placing it before background and padding makes it cover the full-screen area.
     */
    Box(
        modifier = modifier
            .fillMaxSize()
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
                // Only the nullness of fraction is checked, so the numeric value is never spoken:
                // for example, 0.4f and 0.9f both give ProgressLabel, while null gives
                // ProgressUnavailableLabel.
                stateDescription = if (progress.fraction == null) {
                    ForgeTokens.ProgressUnavailableLabel
                } else {
                    ForgeTokens.ProgressLabel
                }
            }
            .background(ForgeCinematicPalette.midnight)
            .padding(ForgeTokens.ContentPadding),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = ForgeTokens.MaxReadableWidth)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Width comes from ForgeTokens while the height is fixed at 44 dp, matching the logo
            // height used by the preparation screen.
            ForgeBrandLogo(null, Modifier.size(ForgeTokens.LoadingGlyphSize, 44.dp))
            Spacer(Modifier.height(28.dp))
            Text(
                text = stringResource(R.string.loading_prepare_title),
                style = ForgeCinematicType.headline,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.loading_prepare_subtitle),
                style = ForgeCinematicType.label,
                color = ForgeCinematicPalette.fog,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(28.dp))
            // The signal line receives the whole progress object and so draws from the same
            // fraction that drives the accessibility state above.
            ForgeSignalLine(progress = progress)
            Spacer(Modifier.height(14.dp))
            // A null stageLabel falls back to the steady-stage string, and maxLines = 1 with
            // Ellipsis keeps a long label on a single truncated line so the layout height stays
            // stable.
            Text(
                text = progress.stageLabel ?: stringResource(R.string.loading_stage_steady),
                style = ForgeCinematicType.caption,
                color = ForgeCinematicPalette.fog,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Opt-in dismissible variant for providerhub-driven startup: it renders exactly
 * the live fraction/stage the caller passes and, when a cancel action is given,
 * reveals a Cancel control so the user is never trapped behind an indeterminate
 * screen. It never fetches, builds URLs, or knows any provider — it is pure
 * presentation.
 */
@Composable
fun ForgeProviderPreparationScreen(
    progress: ForgeLoadProgress,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    stages: List<ForgeProviderStageReport> = emptyList(),
    onCancel: (() -> Unit)? = null,
    cancelFocusRequester: FocusRequester? = null
) {
    // A caller-supplied requester lets the caller move focus to Cancel from outside; otherwise a
    // remembered local one keeps the same instance across recompositions.
    val cancelRequester = cancelFocusRequester ?: remember { FocusRequester() }
    val showCancel = onCancel != null
    // Unlike the overlay, this screen draws its backdrop through ForgeCinematicBrandStage and caps
    // the column at 520 dp with safe horizontal padding.
    ForgeCinematicBrandStage(modifier = modifier) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(horizontal = ForgeCinematicSpacing.safeHorizontal),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ForgeBrandLogo(null, Modifier.size(150.dp, 44.dp))
            Spacer(Modifier.height(28.dp))
            Text(
                text = stringResource(R.string.loading_prepare_title),
                style = ForgeCinematicType.headline,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle ?: stringResource(R.string.loading_prepare_subtitle),
                style = ForgeCinematicType.body,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the signal line all the row width left after the percentage
                // text, whose 40 dp minimum width keeps the line length nearly constant as the
                // digit count changes.
                ForgeSignalLine(progress = progress, modifier = Modifier.weight(1f))
                // The percentage label is added only when percent(progress) yields a value;
                // otherwise the signal line fills the entire row.
                percent(progress)?.let { p ->
                    Text(
                        text = stringResource(R.string.loading_percent, p),
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .widthIn(min = 40.dp),
                        style = ForgeCinematicType.label
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // Stage rows are announced politely as they change.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One StageRow is emitted per report in list order; an empty list leaves this
                // live-region column empty and adds no height apart from the spacer above.
                stages.forEach { report -> StageRow(report = report) }
            }
            if (showCancel) {
                Spacer(Modifier.height(24.dp))
                // The non-null assertion on onCancel holds because this branch runs only when
                // showCancel, derived from that same parameter, is true.
                ForgeCinematicSecondaryButton(
                    text = stringResource(R.string.action_cancel),
                    onClick = onCancel!!,
                    modifier = Modifier.focusRequester(cancelRequester)
                )
            }
        }
    }
}

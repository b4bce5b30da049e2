package com.melsazo.app

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeState

private val ContentStart = 32.dp
private val ContentEnd = ForgeCinematicSpacing.safeHorizontal

// Content of the cinematic hero: gradients, artwork crossfade, channel logo, clock and
// status overlays, and the hero text and actions.
@Composable
private fun BoxWithConstraintsScope.cinematicHeroBackground(
    base: Color,
    artworkDuration: Int,
    artwork: ForgeArtwork,
    showClock: Boolean,
    hero: ForgeHomeHero,
    logoRef: String?,
    context: Context,
    ready: HomeState.Ready,
    midTint: State<Color>,
    endTint: State<Color>,
    fallback: @Composable () -> Unit,
    animationSnapshotId: MutableIntState,
    displayedLogoRef: MutableState<String?>,
    currentClock: State<Long>,
    resumeByItemId: Map<String, ForgeHomeResumeProgress>,
    pendingHero: ForgeHomeHero?,
    epgForChannel: (LiveChannelId) -> LiveEpgChannelUi?,
    actionsHero: ForgeHomeHero,
    callbacks: ForgeCinematicHomeCallbacks,
    extraActions: @Composable (Modifier) -> Unit,
) {
    // For example, a 240.dp tall hero passes false, and HeroText gets the shorter layout.
    val tallEnough = maxHeight >= 250.dp

    // 0) base tinted gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to base,
                0.30f to base,
                0.62f to midTint.value.copy(alpha = 0.75f),
                1f to endTint.value.copy(alpha = 0.95f),
            ),
        ),
    )

    // 1) artwork crossfade
    Crossfade(
        targetState = artwork,
        modifier = Modifier.fillMaxSize(),
        animationSpec = tween(durationMillis = artworkDuration),
        label = "hero-art",
    ) { art ->
        cinematicHeroArtwork(fallback, animationSnapshotId, art)
    }

    // 2) left reading gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.horizontalGradient(
                0f to base,
                0.45f to base.copy(alpha = 0.80f),
                0.80f to Color.Transparent,
            ),
        ),
    )

    // 3) bottom text gradient
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0.60f to Color.Transparent,
                1f to base,
            ),
        ),
    )

    // 4) top HUD gradient
    if (showClock) {
        // Drawn only with the clock, fading from 55% base at the top to transparent at 20% of the
        // height, behind the clock text.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to base.copy(alpha = 0.55f),
                    0.20f to Color.Transparent,
                ),
            ),
        )
    }

    // Live channel logo, or its initials when there is no logo or it failed to load.
    if (hero is ForgeHomeHero.Live) {
        // Keyed on logoRef so a load failure for one logo is forgotten when the hero switches to
        // another channel; otherwise the next logo would start in the initials state.
        var imageUnavailable by remember(logoRef) { mutableStateOf(false) }
        val artworkMaxWidth = 200.dp
        val artworkMaxHeight = 130.dp
        Box(
            Modifier.align(Alignment.CenterEnd)
                .padding(end = ContentEnd + 24.dp)
                .size(artworkMaxWidth, artworkMaxHeight),
            contentAlignment = Alignment.Center,
        ) {
            if (logoRef != null && !imageUnavailable) {
                // Until displayedLogoRef catches up with logoRef the box stays empty, showing
                // neither the image nor the initials.
                if (logoRef == displayedLogoRef.value) {
                    // Keying on the ref gives each logo a fresh CinematicImage, so no state from
                    // the previous logo carries over.
                    key(logoRef) {
                        CinematicImage(
                            imageRef = logoRef,
                            maxWidth = artworkMaxWidth,
                            maxHeight = artworkMaxHeight,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                            fallback = fallback,
                            isLogo = true,
                            onFailure = { imageUnavailable = true },
                        )
                    }
                }
            } else {
                // Initials are shown when there is no logo ref or the logo failed to load.
                Text(
                    text = forgeLogoInitials(hero.item.title),
                    style = ForgeCinematicType.titleL,
                )
            }
        }
    }

    if (showClock) {
        // Clock: top-end.
        Text(
            text = formatClock(context, currentClock.value),
            modifier =
                Modifier.align(Alignment.TopEnd)
                    .padding(top = ForgeCinematicSpacing.s16, end = ContentEnd),
            maxLines = 1,
            style = ForgeCinematicType.label,
        )
    }

    // Local status notice.
    if (ready.historyAuthorizationPending || ready.localDataWarning) {
        val warning =
            stringResource(
                if (ready.historyAuthorizationPending) {
                    R.string.home_cinematic_checking_history
                } else {
                    R.string.home_cinematic_local_warning
                },
            )
        // With the clock shown, the 38.dp top inset places this notice below the clock, since both
        // sit at the top end.
        Text(
            text = warning,
            modifier =
                Modifier.align(Alignment.TopEnd)
                    .padding(
                        top = if (showClock) 38.dp else ForgeCinematicSpacing.s16,
                        end = ContentEnd,
                    ),
            style = ForgeCinematicType.caption,
        )
    }

    // Bottom metadata block.
    val liveHero = hero as? ForgeHomeHero.Live
    // Limiting the block to 58% of the width keeps the text over the left reading gradient, which
    // is transparent from 80%. On a 960.dp wide hero that is about 557.dp.
    Column(
        Modifier.align(Alignment.BottomStart)
            .fillMaxWidth(0.58f)
            .padding(start = ContentStart, top = ForgeCinematicSpacing.s16, bottom = ForgeCinematicSpacing.s4),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s6),
    ) {
        HeroText(
            hero,
            ready,
            liveHero?.let {
                // Reading currentClock here recomposes the EPG line on each clock change, so the
                // current programme stays in step with the clock.
                forgeHeroEpg(
                    epgForChannel(it.item.channelId),
                    currentClock.value,
                )
            },
            cinematicHeroMeta(hero, resumeByItemId),
            tallEnough,
        )
        // Actions stay laid out but hidden while another hero is pending.
        Box(Modifier.alpha(if (pendingHero != null) 0f else 1f)) {
            HeroActions(actionsHero, ready, callbacks, extraActions)
        }
    }
}

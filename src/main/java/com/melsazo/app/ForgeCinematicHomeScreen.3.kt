package com.melsazo.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.delay

/** Ambient colour cache for heroes that are not live channels. */
private val AmbientCache = ForgeAmbientCache(64)

/** Ambient colour cache for live channel heroes. */
internal val LiveAmbientCache = ForgeAmbientCache(64)

/** Hero area of the cinematic home screen, tinted by the ambient colours of its artwork. */
@Composable
private fun CinematicHero(
    hero: ForgeHomeHero,
    ready: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    focusModifier: (String, Boolean, Boolean) -> Modifier,
    focusedCard: State<String>,
    dynamicBackground: Boolean,
    showClock: Boolean,
    epgLookup: (LiveChannelId) -> LiveEpgChannelUi,
    heroMeta: Map<String, HomeItemMeta>,
    modifier: Modifier,
) {
    val heroResolved = resolveContextualHero(ready, focusedCard.value)
    val activeHero = cinematicActiveHero(hero, heroResolved)
    val artworkHero = cinematicArtworkHero(hero, heroResolved, dynamicBackground)
    val meta = cinematicHeroMeta(artworkHero, heroMeta)
    val artwork = cinematicHeroArtwork(artworkHero, meta)
    // New artwork is shown only after a short delay; until then no artwork is passed on.
    var shownArtwork by remember { mutableStateOf(artwork) }
    // Each artwork change restarts this effect and cancels any pending delay, so fast focus moves
    // only reveal the last artwork.
    LaunchedEffect(artwork) {
        if (artwork != shownArtwork) {
            delay(320L)
            shownArtwork = artwork
        }
    }
    // Stays null for 320 ms after the artwork changes. If the artwork returns to the shown value
    // before then, it is revealed at once.
    val revealedArtwork = if (artwork == shownArtwork) shownArtwork else null
    // A blank logo URL counts as no logo.
    val heroLogoTarget = (activeHero as? ForgeHomeHero.Live)?.item?.logoUrl?.takeIf { it.isNotBlank() }
    // The live logo switches after the same delay as the artwork.
    val heroLogo = remember { mutableStateOf(heroLogoTarget) }
    LaunchedEffect(heroLogoTarget) {
        if (heroLogoTarget != heroLogo.value) {
            delay(320L)
            heroLogo.value = heroLogoTarget
        }
    }
    val minuteTick = rememberMinuteTick()
    val context = LocalContext.current

    // Crossfade duration shared by the ambient glows and the hero content.
    val bg = ForgeCinematicColors.bg
    val motionMs = forgeMotionMs(320)

    // Image whose palette tints the hero.
    val ambientUrl = cinematicAmbientSourceUrl(artworkHero, meta)

    // Latest ambient URL, read by the load callback.
    val currentUrl = rememberUpdatedState(ambientUrl)

    // Bumped when an image for the current ambient URL has loaded, so the cache below is read again.
    val ambientTick = remember { mutableIntStateOf(0) }
    // The State object keeps its identity across recompositions, so this lambda is built once. It
    // reads the latest URL only when a load completes.
    val onAmbientLoaded = remember(currentUrl) {
        { loadedUrl: String, _: ForgeImageInfo ->
            if (acceptAmbientResult(loadedUrl, currentUrl.value)) ambientTick.intValue++
        }
    }

    // The cache is not observable by Compose; reading the tick makes this composition restart after a load.
    ambientTick.intValue

    // Live heroes use their own palette cache.
    val isLive = artworkHero is ForgeHomeHero.Live
    val ambientCache = if (isLive) LiveAmbientCache else AmbientCache
    // With no ambient URL the cache is not read, so the fallback palette applies.
    val info = ambientUrl?.let(ambientCache::get)
    val rawColors = info?.colors

    // Last palette resolved for the current ambient request; used for heroes that are not live.
    var lastResolvedColors by remember { mutableStateOf<ForgeAmbientColors?>(null) }
    // Keyed on whether info exists rather than on info itself, so a new cache entry in the same
    // state does not restart the grace period.
    LaunchedEffect(ambientUrl, rawColors, info != null, isLive) {
        lastResolvedColors = when {
            ambientUrl == null -> null
            // Palette already in the cache.
            rawColors != null -> rawColors
            // Cached without a palette: reset at once.
            info != null -> null
            // Still decoding: reset after a grace period.
            else -> {
                // A palette arriving within 1500 ms changes rawColors, which restarts this effect
                // and cancels the reset. The previous palette stays in place meanwhile.
                delay(1500L)
                null
            }
        }
    }
    // Live heroes skip the grace period and fall back at once when no palette is cached.
    val ambient = (if (isLive) rawColors else lastResolvedColors)
        ?: forgeAmbientFallback(artworkHero)
    val primaryGlow = animateColorAsState(
        ambient.primary, tween(motionMs), label = "ambient-primary",
    )
    val secondaryGlow = animateColorAsState(
        ambient.secondary, tween(motionMs), label = "ambient-secondary",
    )

    BoxWithConstraints(modifier.fillMaxWidth()) {
        cinematicHeroContent(
            bg = bg,
            motionMs = motionMs,
            artwork = revealedArtwork,
            showClock = showClock,
            hero = activeHero,
            logo = heroLogoTarget,
            context = context,
            ready = ready,
            secondary = secondaryGlow,
            primary = primaryGlow,
            onAmbientLoaded = onAmbientLoaded,
            ambientTick = ambientTick,
            logoState = heroLogo,
            minuteTick = minuteTick,
            heroMeta = heroMeta,
            heroResolved = heroResolved,
            epgLookup = epgLookup,
            heroInput = hero,
            callbacks = callbacks,
            focusModifier = focusModifier,
            scope = this,
        )
    }
}

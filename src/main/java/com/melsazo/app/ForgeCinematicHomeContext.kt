/*
 * Chooses the hero a cinematic home screen shows and the artwork behind it. A hero found by
 * focused key overrides the featured one. Only a resume hero yields artwork or a metadata lookup
 * target. Continue-watching items are searched before recently watched ones, so a key in both
 * resolves to resume.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem
import com.melsazo.app.shared.presentation.home.HomeState

internal const val CinematicBackdropDebounceMs = 320L
internal const val HomeStableFocusMs = 600L

/**
 * Tries backdrop, then episode thumbnail (both shown as backdrops), then poster URL, then the
 * hero's own URL as a poster; blank strings count as missing, so a blank backdrop plus a thumbnail
 * yields the thumbnail.
 */
internal fun cinematicHeroArtwork(hero: ForgeHomeHero, meta: HomeItemMeta? = null): ForgeArtwork? {
    if (hero !is ForgeHomeHero.Resume) return null
    val backdrop = meta?.backdropUrl?.takeIf { it.isNotBlank() }
    if (backdrop != null) return ForgeArtwork(url = backdrop, kind = ForgeArtworkKind.Backdrop)
    val episodeThumb = meta?.episodeThumbnailUrl?.takeIf { it.isNotBlank() }
    if (episodeThumb != null) return ForgeArtwork(url = episodeThumb, kind = ForgeArtworkKind.Backdrop)
    val url = meta?.posterUrl?.takeIf { it.isNotBlank() } ?: cinematicHeroArtworkUrl(hero) ?: return null
    return ForgeArtwork(url = url, kind = ForgeArtworkKind.Poster)
}

internal fun cinematicHeroMeta(hero: ForgeHomeHero, all: Map<String, HomeItemMeta>): HomeItemMeta? =
    when (hero) {
        is ForgeHomeHero.Resume -> all[hero.item.stableKey]
        else -> null
    }

/**
 * Null key or no match in either list gives null, leaving the featured hero in place.
 */
internal fun resolveContextualHero(state: HomeState.Ready, focusedKey: String?): ForgeHomeHero? {
    if (focusedKey == null) return null
    cinematicHomeContinueItems(state).firstOrNull { it.stableKey == focusedKey }?.let {
        return ForgeHomeHero.Resume(it)
    }
    state.recentlyWatched.firstOrNull { it.stableKey == focusedKey }?.let {
        return ForgeHomeHero.Live(it)
    }
    return null
}

/**
 * With dynamic background off, artwork stays on the featured hero whatever has focus.
 */
internal fun cinematicArtworkHero(
    feature: ForgeHomeHero,
    contextual: ForgeHomeHero?,
    dynamicBackground: Boolean,
): ForgeHomeHero =
    if (dynamicBackground) cinematicActiveHero(feature, contextual) else feature

internal fun cinematicHomeEnrichmentTarget(
    state: HomeState.Ready,
    stableFocusedKey: String?,
): HomeEnrichmentTarget? {
    val activeHero = cinematicActiveHero(
        feature = resolveCinematicHomeHero(state),
        contextual = resolveContextualHero(state, stableFocusedKey),
    )
    // A live hero gets no enrichment target.
    val resume = activeHero as? ForgeHomeHero.Resume ?: return null
    val item = resume.item
    // Episodes are looked up by their series id under the Series type, not per episode.
    val key = when (item) {
        is HomeContinueWatchingItem.Movie -> MediaMetadataKey(
            connectionId = state.connectionId,
            type = MediaMetadataType.Movie,
            providerId = item.movieId.value,
        )
        is HomeContinueWatchingItem.Episode -> MediaMetadataKey(
            connectionId = state.connectionId,
            type = MediaMetadataType.Series,
            providerId = item.seriesId.value,
        )
    }
    return HomeEnrichmentTarget(
        stableKey = item.stableKey,
        key = key,
        title = item.title,
    )
}

/**
 * Any contextual hero wins over the featured one.
 */
internal fun cinematicActiveHero(
    feature: ForgeHomeHero,
    contextual: ForgeHomeHero?,
): ForgeHomeHero = contextual ?: feature

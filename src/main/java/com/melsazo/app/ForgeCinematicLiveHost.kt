/*
 * Picks one of two live TV layouts for the same inputs. While the catalog is not loaded,
 * everything goes to the standard live TV screen. Once it is loaded, the cinematic layout is drawn
 * inside a cinematic theme. There, the callbacks are bundled into one actions object and the
 * player preview is passed as a slot composable.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

/**
 * All state is hoisted to the caller, and the host only routes values and callbacks. back and
 * retry reach only the fallback screen, while modifier, manageCategory and restoreCategoryId reach
 * only the cinematic screen.
 */
@Composable
fun ForgeCinematicLiveTvHost(
    screen: LiveCatalogScreen,
    restore: LiveTvCatalogSnapshot?,
    consumeRestore: () -> Unit,
    returnFocusChannelId: LiveChannelId?,
    epg: LiveEpgSnapshot?,
    previewScreen: PlaybackScreen?,
    selectedPreviewChannelId: LiveChannelId?,
    previewSource: PlaybackSource?,
    playerController: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    refreshGuide: () -> Unit,
    openGuide: (LiveCatalogScreen.Loaded) -> Unit,
    selectCategory: (LiveCategoryId) -> Unit,
    rememberFocusedChannel: (LiveChannelId) -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    selectPreview: (LiveChannelRow, LiveTvCatalogSnapshot) -> Unit,
    openFullscreen: (LiveTvCatalogSnapshot) -> Unit,
    toggleFavorite: (LiveChannelRow) -> Unit,
    removeRecentlyWatched: (LiveChannelRow) -> Unit,
    modifier: Modifier = Modifier,
    manageCategory: ((LiveCategoryId) -> Unit)? = null,
    restoreCategoryId: LiveCategoryId? = null,
) {
    // Anything other than a loaded catalog falls back to the standard live TV screen.
    if (screen !is LiveCatalogScreen.Loaded) {
        // The restore value is passed here under the name snapshot, along with the same preview
        // and player arguments the cinematic path uses.
        ForgeLiveTvScreen(
            screen = screen,
            snapshot = restore,
            consumeRestore = consumeRestore,
            returnFocusChannelId = returnFocusChannelId,
            epg = epg,
            previewScreen = previewScreen,
            selectedPreviewChannelId = selectedPreviewChannelId,
            previewSource = previewSource,
            playerController = playerController,
            onPlayerState = onPlayerState,
            onPlayerTracks = onPlayerTracks,
            refreshGuide = refreshGuide,
            openGuide = openGuide,
            selectCategory = selectCategory,
            rememberFocusedChannel = rememberFocusedChannel,
            back = back,
            retry = retry,
            selectPreview = selectPreview,
            openFullscreen = openFullscreen,
            toggleFavorite = toggleFavorite,
            removeRecentlyWatched = removeRecentlyWatched,
        )
        // Returning here keeps the cinematic theme from composing as well, and lets screen be
        // treated as Loaded for the rest of the function.
        return
    }
    // The reduce-motion choice comes from general preferences provided higher in the composition
    // tree.
    val forgePrefs = LocalForgeGeneralPreferences.current
    ForgeTvCinematicTheme(reduceMotion = forgePrefs.reduceMotion) {
        // The preview counts as active whenever a playback screen exists, even if its info or
        // channel name is missing; in that case previewName is null.
        val showPlaybackPreview = previewScreen != null
        val previewName = previewScreen?.info?.channelName
        // Wraps openGuide, which needs the loaded catalog, as a no-argument action that captures
        // the current screen. Keying remember on screen and openGuide keeps one lambda across
        // recompositions and rebuilds it when either changes, so the guide always opens with the
        // current catalog.
        val bridge = remember(screen, openGuide) { { openGuide(screen) } }
        // The previewSlot lambda takes a modifier m from the cinematic layout and passes it to the
        // preview, so the layout controls the preview's size and placement.
        ForgeCinematicLiveScreen(
            screen = screen,
            restore =restore,
            returnFocusChannelId =returnFocusChannelId,
            epg =epg,
            selectedPreviewChannelId =selectedPreviewChannelId,
            previewActive = showPlaybackPreview,
            previewChannelName = previewName,
            previewSlot = { m ->
                ForgeLiveTvPreview(
                    previewScreen,
                    previewSource,
                    playerController,
                    onPlayerState,
                    onPlayerTracks,
                    m,
                )
            },
            actions =
                ForgeCinematicLiveActions(
                    consumeRestore =consumeRestore,
                    refreshGuide =refreshGuide,
                    openGuide = bridge,
                    selectCategory =selectCategory,
                    manageCategory =manageCategory,
                    rememberFocusedChannel =rememberFocusedChannel,
                    selectPreview =selectPreview,
                    openFullscreen =openFullscreen,
                    toggleFavorite =toggleFavorite,
                    removeRecentlyWatched =removeRecentlyWatched,
                ),
            restoreCategoryId = restoreCategoryId,
            modifier = modifier,
        )
    }
}

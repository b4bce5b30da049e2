package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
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

@Composable
fun ForgeLiveTvScreen(
    screen: LiveCatalogScreen,
    snapshot: LiveTvCatalogSnapshot?,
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
) {
    // Every state except Loaded is wrapped here in the cinematic theme, with reduce-motion read
    // from LocalForgeReduceMotion. Loaded is passed to the browser without that wrapper.
    when (screen) {
        // Idle draws nothing.
        LiveCatalogScreen.Idle -> Unit
        is LiveCatalogScreen.Loading -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            ForgeDelayedReveal {
                // Activating the loading skeleton calls back, so the user can leave before loading
                // finishes.
                ForgeSkeleton(ForgeSkeletonSurface.LiveOnAir, onActivate = back)
            }
        }

        is LiveCatalogScreen.Failure -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            // Retry is the primary action and back the secondary. The body text comes from the
            // failure's own error through messageRes().
            ForgeLoadStatePanel(
                state = ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                modifier = Modifier.background(ForgeCinematicColors.bg_0d),
                onPrimary = retry,
                onSecondary = back,
                title = stringResource(R.string.cs_live_load_failed),
                body = stringResource(screen.error.messageRes()),
            )
        }

        is LiveCatalogScreen.Empty -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            // Empty uses the same retry/back panel with fixed text, and sets actionsOnly.
            ForgeLoadStatePanel(
                state = ForgeLoadState.Empty,
                modifier = Modifier.background(ForgeCinematicColors.bg_0d),
                onPrimary = retry,
                onSecondary = back,
                title = stringResource(R.string.cs_live_empty_title),
                body = stringResource(R.string.cs_live_empty_desc),
                actionsOnly = true,
            )
        }

        is LiveCatalogScreen.Loaded -> {
            // openGuide(screen) is wrapped in remember keyed on screen and openGuide, so the
            // browser gets the same lambda until the loaded state or the callback changes. It
            // always opens the guide for the Loaded value captured at that moment.
            ForgeLiveTvBrowser(
                loaded = screen,
                snapshot = snapshot,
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
                openEpgDetail = remember(screen, openGuide) { { openGuide(screen) } },
                selectCategory = selectCategory,
                rememberFocusedChannel = rememberFocusedChannel,
                back = back,
                selectPreview = selectPreview,
                openFullscreen = openFullscreen,
                toggleFavorite = toggleFavorite,
                removeRecentlyWatched = removeRecentlyWatched,
            )
        }
    }
}

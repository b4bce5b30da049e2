package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.flow.filterNotNull

// Screen entry point: sets up the remembered home data, focus and scroll state,
// and lays out the hero and the rows.
@Composable
fun ForgeCinematicHomeScreen(
    state: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    modifier: Modifier = Modifier,
    restore: ForgeCinematicHomeSnapshot? = null,
    onSnapshot: (ForgeCinematicHomeSnapshot) -> Unit = {},
    reduceMotion: Boolean = LocalForgeReduceMotion.current,
    refocusKey: Any? = null,
    epgLookup: (LiveChannelId) -> LiveEpgChannelUi? = { null },
    heroMeta: Map<String, HomeItemMeta> = emptyMap(),
    onStableFocus: (String) -> Unit = {},
    allowHistoryRefocus: () -> Boolean = { true },
) {
    ForgeTvCinematicTheme(reduceMotion) {
        val preferences = LocalForgeGeneralPreferences.current
        val hero = remember(state) { resolveCinematicHomeHero(state) }
        val rows = remember(state) { cinematicHomeRows(state) }
        val continueItems = remember(state) { cinematicHomeContinueItems(state) }
        val heroKeys = remember(state) { cinematicHomeFocusKeys(state) }

        // The restore values are read only on first creation. Without a restore, both rows start
        // at index 0, offset 0.
        val continueListState = rememberLazyListState(
            initialFirstVisibleItemIndex = restore?.continueIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restore?.continueOffset ?: 0,
        )
        val recentListState = rememberLazyListState(
            initialFirstVisibleItemIndex = restore?.recentIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restore?.recentOffset ?: 0,
        )

        // All three holders are reset when connectionId changes, so focus history never carries
        // over between connections. The restored focusedKey seeds only the first composition.
        val focusTargets = remember(state.connectionId) { mutableMapOf<String, FocusRequester>() }
        val focusHolder = remember(state.connectionId) { FocusKeyHolder(restore?.focusedKey) }
        val focusedKey = remember(state.connectionId) { mutableStateOf<String?>(null) }

        // Read through rememberUpdatedState so the long-running collector below always calls the
        // latest callback without restarting.
        val stableFocusCb by rememberUpdatedState(onStableFocus)
        // Keyed on the state object itself, so the collector restarts only when connectionId
        // changes. snapshotFlow emits only on change, and filterNotNull skips the initial null
        // before anything gains focus.
        LaunchedEffect(focusedKey) {
            snapshotFlow { focusedKey.value }
                .filterNotNull()
                .collect { key -> stableFocusCb(key) }
        }

        val allowRefocus by rememberUpdatedState(allowHistoryRefocus)
        // Re-runs on a connection switch, a new set of hero keys, or a new refocusKey. If the
        // remembered key is no longer on screen, or its item has not registered a requester yet,
        // nothing is requested.
        LaunchedEffect(state.connectionId, heroKeys, refocusKey) {
            // Put focus back on the remembered item while it is still part of the home content.
            val key = focusHolder.value ?: return@LaunchedEffect
            if (key in heroKeys && allowRefocus()) {
                focusTargets[key]?.requestFocus()
            }
        }
        DisposableEffect(state.connectionId) {
            onDispose {
                // Runs when the screen leaves composition or the connection changes, capturing
                // both rows' scroll positions and the last focused key.
                onSnapshot(
                    ForgeCinematicHomeSnapshot(
                        continueIndex = continueListState.firstVisibleItemIndex,
                        continueOffset = continueListState.firstVisibleItemScrollOffset,
                        recentIndex = recentListState.firstVisibleItemIndex,
                        recentOffset = recentListState.firstVisibleItemScrollOffset,
                        focusedKey = focusHolder.value,
                    ),
                )
            }
        }

        Column(
            modifier = modifier
                .fillMaxSize()
                .background(ForgeCinematicColors.bg),
            verticalArrangement = Arrangement.spacedBy(RowSpacing),
        ) {
            // Records the focus target of an item and tracks which key currently holds focus.
            fun onItemFocus(key: String, requester: FocusRequester, focused: Boolean) {
                // Stored on every callback, not only on gain, so the refocus effect can reach an
                // item that is not currently focused.
                focusTargets[key] = requester
                if (focused) {
                    focusHolder.value = key
                    focusedKey.value = key
                }
            }

            // The hero takes the space the rows leave, but never less than HeroMinHeight.
            CinematicHero(
                hero,
                state,
                callbacks,
                ::onItemFocus,
                focusedKey,
                preferences.dynamicBackground,
                preferences.showClock,
                epgLookup,
                heroMeta,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = HeroMinHeight),
            )

            // Rows are stacked in the order cinematicHomeRows returns them.
            rows.forEach { row ->
                when (row) {
                    ForgeHomeRowId.ContinueWatching -> {
                        CinematicRow(
                            stringResource(R.string.nav_continue_watching),
                        ) {
                            continueRowContent(continueListState, continueItems, callbacks, focusTargets, focusHolder, focusedKey)
                        }
                    }
                    ForgeHomeRowId.RecentChannels -> {
                        CinematicRow(
                            stringResource(R.string.home_cinematic_recent_channels),
                        ) {
                            recentRowContent(recentListState, state, callbacks, focusTargets, focusHolder, focusedKey)
                        }
                    }
                }
            }
        }
    }
}

private const val AmbientHoldMs = 1500L
private const val AmbientSample = 16
private val ContentStart = 32.dp
private val ContentEnd = ForgeCinematicSpacing.safeHorizontal
private val ContinueCardWidth = 176.dp
private val ContinueArtHeight = 99.dp
private val ChannelCardWidth = 160.dp
private val CardGap = 12.dp
private val RowSpacing = 8.dp
private val HeroMinHeight = 170.dp
private val ArtBoundW = 560.dp
private val ArtBoundH = 315.dp
private val AmbientCache = ForgeAmbientCache(64)
internal val LiveAmbientCache = ForgeAmbientCache(64)

/*
 * Renders one episode card for a given index, taking a LazyItemScope and an index into items. It
 * looks up the episode's watched state, saved playback progress and status on the loaded screen,
 * turns them into a progress value and a new-tag flag, and passes everything to
 * CinematicEpisodeCard. Click, long-press, focus-change and Up-key handling come from helper
 * functions wrapped in remember, so each handler is rebuilt only when its keys change. Of the
 * shared MutableState fields, only episodeTarget is read here; menuInput, menuEpisode, focus and
 * focusJob are handed on to the helpers.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.res.stringResource

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope

class CinematicEpisodeItemContent(
    private val items: List<SeriesEpisode>,
    private val canPlay: (SeriesEpisode) -> Boolean,
    private val screen: SeriesDetailsScreen.Loaded,
    private val seasons: List<Any?>,
    private val seasonIndex: Int,
    private val selectSeason: (Any?) -> Any,
    private val selectEpisode: (Any?) -> Any,
    private val play: (Any?, Any?, Any?) -> Any,
    private val seasonList: LazyListState,
    private val episodeList: LazyListState,
    private val details: SeriesDetails,
    private val activeProgress: CinematicSeasonProgress?,
    private val cardWidth: Float,
    private val episodeFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val menuInput: MutableState<Any?>,
    private val menuEpisode: MutableState<Any?>,
    private val episodeTarget: MutableState<SeriesEpisodeId?>,
    private val focus: MutableState<Any?>,
    private val focusJob: MutableState<Any?>,
    private val seasonFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val episode = items[index]

        val playable = canPlay(episode)

        // Only an exact Watched state counts; a missing entry or any other state leaves watched
        // false.
        val watched = screen.episodeWatchedStates
            .get(episode.id) == WatchedState.Watched

        val status = cinematicEpisodeStatus(
            screen = screen,
            episode = episode,
        )

        val itemProgress = screen.playbackProgressByEpisodeId
            .get(episode.id)

        // Falls back to the episode's own duration, bounded so the millisecond value fits in a Long.
        val itemDuration = itemProgress?.durationMs
            ?.takeIf { duration -> duration > 0L }
            ?: episode.durationSeconds
            ?.takeIf { seconds -> seconds in 1L until 9223372036854776L }
            ?.times(1000L)

        // A watched episode gets no progress at all, even with a saved position. Otherwise, for
        // example, positionMs 30000 with durationMs 0 fails the positive check, so a
        // durationSeconds of 1200 gives itemDuration 1200000.
        val episodeProgress = if (watched) {
            null
        } else {
            cinematicDetailsProgress(
                itemProgress?.positionMs,
                itemDuration,
            )
        }

        // Keyed only on episode, so the same opener survives recomposition; it is used both inside
        // activate and as the long-press action.
        val openMenu = remember(episode) {
            cinematicEpisodeOpenMenu(
                episode = episode,
                input = menuInput,
                target = menuEpisode,
            )
        }

        // Every captured value is a key, so a change in playability, season data, list states or
        // the opener itself yields a new activate action.
        val activate = remember(
            playable,
            screen,
            episode,
            seasons,
            canPlay,
            seasonIndex,
            selectSeason,
            selectEpisode,
            play,
            seasonList,
            episodeList,
            openMenu,
        ) {
            cinematicEpisodeActivate(
                playable = playable,
                screen = screen,
                episode = episode,
                onMenu = openMenu,
                seasons = seasons,
                canPlay = canPlay,
                seasonIndex = seasonIndex,
                selectSeason = selectSeason,
                selectEpisode = selectEpisode,
                play = play,
                seasonList = seasonList,
                episodeList = episodeList,
            )
        }

        val labelTemplate = details.title

        val label = cinematicEpisodeLabel(
            label = labelTemplate,
            episode = episode,
        )

        val currentSeasonProgress = activeProgress

        // With no active season progress, the season status counts as Empty.
        val showNewTag = cinematicShowNewTag(
            episodeStatus = status,
            selectedSeasonStatus = currentSeasonProgress?.status ?: CinematicSeasonStatus.Empty,
        )

        val width = cardWidth

        // The highlight follows the screen's selected episode id, not whether this card currently
        // holds focus.
        val focusedEpisode = screen.selectedEpisodeId == episode.id

        val pendingEpisode = episodeTarget.value

        // Only the card whose id equals the pending episodeTarget carries episodeFocus, so a focus
        // request on that requester reaches just this card.
        val focusable = Modifier
            .then(
                if (pendingEpisode == episode.id) {
                    Modifier.focusRequester(
                        episodeFocus
                    )
                } else {
                    Modifier
                }
            )
            .onFocusChanged(
                remember(screen, episode, selectEpisode) {
                    // Rebuilt when screen, episode or selectEpisode changes; the shared focus
                    // state is handed to the helper.
                    cinematicEpisodeFocus(
                        screen = screen,
                        episode = episode,
                        selectEpisode = selectEpisode,
                        focus = focus,
                    )
                }
            )

        // Runs on an Up key press, which is enabled only while seasonIndex is 0 or more, so a
        // negative index leaves Up unhandled here.
        val restoreSeason = remember(seasonIndex, scope, seasonList) {
            cinematicSeasonFocusRestore(
                seasonIndex = seasonIndex,
                scope = scope,
                focusJob = focusJob,
                seasonList = seasonList,
                seasonFocus = seasonFocus,
            )
        }

        // The same activate action serves as the card's click and as the short press of
        // detailsLongPress, while openMenu is its long-press action.
        CinematicEpisodeCard(
            title = label,
            episode = episode,
            playable = playable,
            status = status,
            progress = episodeProgress,
            showNewTag = showNewTag,
            width = width,
            focused = focusedEpisode,
            onClick = activate,
            modifier = focusable
                .onDetailsDirection(
                    key = Key.DirectionUp,
                    enabled = seasonIndex >= 0,
                    onPress = restoreSeason,
                )
                .detailsLongPress(
                    label = stringResource(R.string.cin_details_episode_actions),
                    activate = activate,
                    activateLong = openMenu,
                ),
        )
    }
}

/*
 * Turns live and on-demand playback state into one CinematicPlayerState for a cinematic player.
 * Live screens and on-demand phases are each mapped onto the shared status enum. The status is
 * then combined with channel, movie or episode details and a map of the actions to offer. For
 * series, the episode's season, number and title are read from the metadata text and checked
 * against the navigation episode. Neighbour episode titles fall back through several title forms.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

/**
 * Resolving and Preparing both become Preparing, and every Failure becomes RecoverableError, so
 * this mapping never yields Retrying or Ended.
 */
internal fun liveCinematicStatus(screen: PlaybackScreen): CinematicPlaybackStatus = when (screen) {
    is PlaybackScreen.Resolving, is PlaybackScreen.Preparing -> CinematicPlaybackStatus.Preparing
    is PlaybackScreen.Buffering -> CinematicPlaybackStatus.Buffering
    is PlaybackScreen.Playing -> CinematicPlaybackStatus.Playing
    is PlaybackScreen.Paused -> CinematicPlaybackStatus.Paused
    is PlaybackScreen.Failure -> CinematicPlaybackStatus.RecoverableError
}

/**
 * previousChannelName does two jobs: it fills the live info and it decides whether the
 * PreviousChannel action is offered.
 */
internal fun liveCinematicState(
    screen: PlaybackScreen,
    previousChannelName: String?,
): CinematicPlayerState {
    val info = screen.info
    val failure = screen as? PlaybackScreen.Failure
    return CinematicPlayerState(
        kind = CinematicPlayerKind.Live,
        status = liveCinematicStatus(screen),
        live = CinematicLiveInfo(
            channelName = info.channelName,
            number = info.channelNumber,
            now = info.epg?.now?.let { CinematicProgramme(it.title, it.startMillis, it.stopMillis) },
            next = info.epg?.next?.let { CinematicProgramme(it.title, it.startMillis, it.stopMillis) },
            previousChannelName = previousChannelName,
        ),
        capabilities = buildMap {
            // SignalRail, Guide and Favorite are always offered, and Favorite is marked selected
            // from info.isFavorite.
            put(CinematicAction.SignalRail, CinematicCapability())
            put(CinematicAction.Guide, CinematicCapability())
            // A null previous channel means there is nothing to go back to, so the action is left
            // out.
            if (previousChannelName != null) put(CinematicAction.PreviousChannel, CinematicCapability())
            put(CinematicAction.Favorite, CinematicCapability(selected = info.isFavorite))
            // Retry is offered only for a Failure screen, whose message also becomes errorMessage.
            if (failure != null) put(CinematicAction.Retry, CinematicCapability())
        },
        errorMessage = failure?.message,
    )
}

/**
 * Follows the same mapping as liveCinematicStatus, one case for each on-demand phase.
 */
internal fun onDemandCinematicStatus(phase: OnDemandPlaybackPhase): CinematicPlaybackStatus = when (phase) {
    OnDemandPlaybackPhase.Resolving, OnDemandPlaybackPhase.Preparing -> CinematicPlaybackStatus.Preparing
    OnDemandPlaybackPhase.Buffering -> CinematicPlaybackStatus.Buffering
    OnDemandPlaybackPhase.Playing -> CinematicPlaybackStatus.Playing
    OnDemandPlaybackPhase.Paused -> CinematicPlaybackStatus.Paused
    OnDemandPlaybackPhase.Failure -> CinematicPlaybackStatus.RecoverableError
}

// Matches "S<season>[E<episode>] · <title>".
private val EpisodeMetadataCode =
    Regex("""^S(\d{1,3})(?:E(\d{1,4}))?\s*·\s*(.*)$""")

/**
 * Derives the display identity from the playback metadata. The navigation episode is used only when
 * the metadata carries no code or its season and episode match that episode.
 */
internal fun cinematicEpisodeIdentity(
    seriesRaw: String,
    metadata: String?,
    current: SeriesEpisode?,
): CinematicEpisodeIdentity {
    // The pattern is anchored at both ends, so the whole trimmed text must match: "S2E5 · Pilot"
    // gives season 2, episode 5 and title "Pilot", while "S3 · Special" leaves group 2 empty, so
    // the episode parses to null.
    val code = metadata?.trim()?.let(EpisodeMetadataCode::find)
    val season = code?.groupValues?.get(1)?.toIntOrNull()
    val episode = code?.groupValues?.get(2)?.toIntOrNull()
    // Navigation is trusted only if there is no code or both numbers agree; metadata "S3 ·
    // Special" against current S3E2 fails, because the null episode differs from 2.
    val navigationMatches =
        current != null &&
            (code == null || season == current.seasonNumber && episode == current.episodeNumber)
    val navigation = current.takeIf { navigationMatches }
    // If navigation matched, its numbers and title win; otherwise the parsed values are used, and
    // the title falls back to the parsed text and then to the raw metadata.
    return CinematicEpisodeIdentity(
        season = navigation?.seasonNumber ?: season,
        episode = navigation?.episodeNumber ?: episode,
        title = forgeEpisodeTitle(seriesRaw, navigation?.title ?: code?.groupValues?.get(3) ?: metadata),
    )
}

/**
 * The first non-null of the three forms wins, tried in order.
 */
internal fun cinematicNeighbourTitle(seriesRaw: String, episode: SeriesEpisode): String? =
    forgeEpisodeTitle(seriesRaw, episode.title)
        ?: cinematicEpisodeCode(episode.seasonNumber, episode.episodeNumber)
        ?: forgeVodDisplayTitle(episode.title)

/**
 * series picks the Episode kind and fills only episode info; otherwise the kind is Movie and only
 * vod info is filled.
 */
internal fun onDemandCinematicState(
    ui: OnDemandPlayerUi,
    series: Boolean,
    previous: SeriesEpisode?,
    next: SeriesEpisode?,
    previousAvailable: Boolean,
    nextAvailable: Boolean,
    current: SeriesEpisode? = null,
): CinematicPlayerState = CinematicPlayerState(
    kind = if (series) CinematicPlayerKind.Episode else CinematicPlayerKind.Movie,
    status = onDemandCinematicStatus(ui.phase),
    vod = if (series) {
        null
    } else {
        CinematicVodInfo(
            title = forgeVodDisplayTitle(ui.title),
            metadata = listOfNotNull(ui.metadata),
        )
    },
    episode = if (series) {
        val identity = cinematicEpisodeIdentity(ui.title, ui.metadata, current)
        // Neighbour titles appear only when their available flag is true, but nextSeason and
        // nextEpisode come from next even when nextAvailable is false.
        CinematicEpisodeInfo(
            seriesName = forgeVodDisplayTitle(ui.title),
            season = identity.season,
            episode = identity.episode,
            episodeTitle = identity.title,
            previousTitle = previous?.takeIf { previousAvailable }?.let { cinematicNeighbourTitle(ui.title, it) },
            nextTitle = next?.takeIf { nextAvailable }?.let { cinematicNeighbourTitle(ui.title, it) },
            nextSeason = next?.seasonNumber,
            nextEpisode = next?.episodeNumber,
        )
    } else {
        null
    },
    capabilities = buildMap {
        // An episode action needs all three: a series, its available flag, and a non-null
        // neighbour.
        if (series && previousAvailable && previous != null) {
            put(CinematicAction.PreviousEpisode, CinematicCapability())
        }
        if (series && nextAvailable && next != null) {
            put(CinematicAction.NextEpisode, CinematicCapability())
        }
        // Retry depends on the phase, but errorMessage is passed through from ui.message whatever
        // the phase.
        if (ui.phase == OnDemandPlaybackPhase.Failure) put(CinematicAction.Retry, CinematicCapability())
    },
    errorMessage = ui.message,
)

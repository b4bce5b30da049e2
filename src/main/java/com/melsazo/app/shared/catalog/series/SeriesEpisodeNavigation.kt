package com.melsazo.app.shared.catalog.series

/**
 * Returns the next episode for autoplay only when [details] is complete, its
 * seasons are in strictly ascending order, and both the current and the next
 * season are unique and have a reliable episode order.
 */
fun resolveAutoplayEpisode(
    details: SeriesDetails,
    currentId: SeriesEpisodeId,
): SeriesEpisode? {
    if (details.isTruncated) return null
    // Equal adjacent season numbers also count as out of order, so duplicated seasons block
    // autoplay.
    if (details.seasons.zipWithNext().any { (previous, next) ->
            previous.seasonNumber >= next.seasonNumber
        }
    ) {
        return null
    }

    val nextEpisode = resolveNextEpisode(details, currentId) ?: return null
    // singleOrNull gives null when the episode id appears in more than one season.
    val currentSeason = details.seasons.singleOrNull { season ->
        season.episodes.any { it.id == currentId }
    } ?: return null
    val nextSeason = details.seasons.singleOrNull {
        it.seasonNumber == nextEpisode.seasonNumber
    } ?: return null

    return if (currentSeason.hasReliableOrder() && nextSeason.hasReliableOrder()) {
        nextEpisode
    } else {
        null
    }
}

private fun SeriesSeason.hasReliableOrder(): Boolean {
    if (episodes.any { episode ->
            episode.seasonNumber != seasonNumber || episode.episodeNumber == null
        }
    ) {
        return false
    }
    // Nulls were already rejected above; the fallbacks only satisfy the type checker and would
    // make the comparison fail. Repeated episode numbers also fail.
    return episodes.zipWithNext().all { (previous, next) ->
        (previous.episodeNumber ?: Int.MAX_VALUE) < (next.episodeNumber ?: Int.MIN_VALUE)
    }
}

/**
 * Returns the episode after [currentEpisodeId], or null at the end of the
 * available seasons.
 */
fun resolveNextEpisode(
    details: SeriesDetails,
    currentEpisodeId: SeriesEpisodeId,
): SeriesEpisode? {
    val seasonIndex = details.seasons.indexOfFirst { season ->
        season.episodes.any { it.id == currentEpisodeId }
    }
    if (seasonIndex < 0) return null

    val season = details.seasons[seasonIndex]
    val episodeIndex = season.episodes.indexOfFirst { it.id == currentEpisodeId }
    season.episodes.getOrNull(episodeIndex + 1)?.let { return it }

    // Specials (season 0) do not continue into other seasons, and other
    // seasons skip over specials.
    if (season.seasonNumber == 0) return null
    // Empty later seasons are skipped, so season 1 followed by an empty season 2 continues at
    // season 3's first episode.
    return details.seasons.asSequence()
        .drop(seasonIndex + 1)
        .filter { it.seasonNumber > 0 }
        .mapNotNull { it.episodes.firstOrNull() }
        .firstOrNull()
}

fun resolvePreviousEpisode(
    details: SeriesDetails,
    currentEpisodeId: SeriesEpisodeId,
): SeriesEpisode? {
    val seasonIndex = details.seasons.indexOfFirst { season ->
        season.episodes.any { it.id == currentEpisodeId }
    }
    if (seasonIndex < 0) return null
    val season = details.seasons[seasonIndex]
    val episodeIndex = season.episodes.indexOfFirst { it.id == currentEpisodeId }
    season.episodes.getOrNull(episodeIndex - 1)?.let { return it }
    if (season.seasonNumber == 0) return null
    // The nearest earlier non-special season with episodes supplies its last episode.
    return details.seasons.asSequence()
        .take(seasonIndex)
        .filter { it.seasonNumber > 0 }
        .mapNotNull { it.episodes.lastOrNull() }
        .lastOrNull()
}

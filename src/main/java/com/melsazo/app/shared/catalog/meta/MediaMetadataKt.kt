/*
 * Turns movie and series detail objects into cache records keyed by connection, media type and
 * provider id, and merges a fresh record into a cached one. A series conversion returns the parent
 * record together with a capped list of episode records. mergeMetadata works field by field: any
 * non-null value from the new record wins, and a null falls back to the old value.
 */
@file:JvmName("MediaMetadataKt")

package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.domain.connection.ConnectionId

fun mergeMetadata(
    old: CachedMediaMetadata?,
    new: CachedMediaMetadata,
): CachedMediaMetadata {
    // With no old record, or one under a different key, nothing is merged. Otherwise new.copy
    // keeps the new record's key, updatedAtMillis and any field not named below.
    if (old == null || old.key != new.key) return new
    // For example, if new.title is null and old.title is "A", the result's title is "A". An empty
    // new backdrop list counts as missing, so the old list is kept.
    return new.copy(
        title = new.title ?: old.title,
        originalTitle = new.originalTitle ?: old.originalTitle,
        plot = new.plot ?: old.plot,
        year = new.year ?: old.year,
        genre = new.genre ?: old.genre,
        rating = new.rating ?: old.rating,
        durationSeconds = new.durationSeconds ?: old.durationSeconds,
        posterUrl = new.posterUrl ?: old.posterUrl,
        backdropUrls = new.backdropUrls.takeIf { it.isNotEmpty() } ?: old.backdropUrls,
    )
}

/**
 * If backdropUrls is empty, the single backdropUrl is wrapped in a list; if that is null too, the
 * list stays empty.
 */
fun VodMovieDetails.toCachedMetadata(connectionId: ConnectionId, nowMillis: Long): CachedMediaMetadata =
    CachedMediaMetadata(
        key = MediaMetadataKey(connectionId, MediaMetadataType.Movie, movieId.value),
        title = title,
        originalTitle = originalTitle,
        plot = plot,
        year = year,
        genre = genre,
        rating = rating,
        durationSeconds = durationSeconds,
        posterUrl = posterUrl,
        backdropUrls = backdropUrls.ifEmpty { listOfNotNull(backdropUrl) },
        updatedAtMillis = nowMillis,
    )

fun SeriesDetails.toCachedMetadata(
    connectionId: ConnectionId,
    nowMillis: Long,
): Pair<CachedMediaMetadata, List<CachedEpisodeMetadata>> {
    // The series record takes its poster from coverUrl and sets no durationSeconds.
    val parent = CachedMediaMetadata(
        key = MediaMetadataKey(connectionId, MediaMetadataType.Series, seriesId.value),
        title = title,
        originalTitle = originalTitle,
        plot = plot,
        year = year,
        genre = genre,
        rating = rating,
        posterUrl = coverUrl,
        backdropUrls = backdropUrls.ifEmpty { listOfNotNull(backdropUrl) },
        updatedAtMillis = nowMillis,
    )
    // Episodes from all seasons are flattened in order. Only those with a thumbnail or a plot are
    // kept, and at most the first 400 of those are taken. Each plot is cut to 600 characters.
    val episodes = seasons.asSequence()
        .flatMap { it.episodes.asSequence() }
        .filter { it.thumbnailUrl != null || it.plot != null }
        .take(MediaMetadataPolicy.MAX_EPISODES_PER_SERIES)
        .map {
            CachedEpisodeMetadata(
                connectionId = connectionId,
                seriesId = seriesId.value,
                episodeId = it.id.value,
                seasonNumber = it.seasonNumber,
                episodeNumber = it.episodeNumber,
                title = it.title,
                plot = it.plot?.take(600),
                durationSeconds = it.durationSeconds,
                thumbnailUrl = it.thumbnailUrl,
                updatedAtMillis = nowMillis,
            )
        }
        .toList()
    // The parent and its episodes fit the two arguments of MediaMetadataStore.put.
    return parent to episodes
}

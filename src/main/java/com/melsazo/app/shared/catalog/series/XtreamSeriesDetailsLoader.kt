package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.catalog.catalogFailureKind
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.catalog.safeCatalogExceptionName
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

import io.ktor.client.HttpClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class XtreamSeriesDetailsLoader(
    private val client: HttpClient,
    private val limits: SeriesDetailsLimits = SeriesDetailsLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : SeriesDetailsSource {
    private val json = Json { ignoreUnknownKeys = true }

    // Only one details load runs at a time.
    private val singleFlight = Mutex()

    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: String,
        fallbackTitle: String,
    ): SeriesDetailsResult = details(
        profile = profile,
        seriesId = seriesId,
        fallbackTitle = fallbackTitle,
        trace = CatalogLoadTrace("SeriesDetails", 0L),
    )

    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: String,
        fallbackTitle: String,
        trace: CatalogLoadTrace,
    ): SeriesDetailsResult = singleFlight.withLock {
        // Non-Xtream profiles give Unavailable, not Failure.
        if (profile !is XtreamConnectionProfile) {
            return@withLock SeriesDetailsResult.Unavailable
        }
        // "xtream-series-42" becomes "42"; only a non-empty, all-digit id is sent to the provider.
        val providerSeriesId = seriesId.removePrefix("xtream-series-")
        if (providerSeriesId.isEmpty() || !providerSeriesId.all(Char::isDigit)) {
            return@withLock SeriesDetailsResult.Failure
        }
        var stage = "DETAIL_REQUEST"
        try {
            withContext(Dispatchers.Default) {
                val root = client.getWithSpec(
                    profile.apiSpec(
                        action = "get_series_info",
                        category = null,
                        search = providerSeriesId,
                        mayCarryCredentials = true,
                    ),
                )
                // Set before parsing so a trace event names the stage that threw.
                stage = "PARSE_DETAILS_PAGE"
                val seasons = root["episodes"]?.jsonObjectOrNull()
                    ?: return@withContext SeriesDetailsResult.Empty
                // This counts the raw season keys, before invalid ones are filtered out.
                if (seasons.isEmpty() || seasons.size > limits.maxSeasons) {
                    return@withContext SeriesDetailsResult.Empty
                }
                var episodeCount = 0
                val mappedSeasons = seasons.mapNotNull { (seasonKey, seasonValue) ->
                    val seasonNumber = seasonKey.toIntOrNull()
                    val episodes = seasonValue.jsonArrayOrNull()
                        ?: return@mapNotNull null
                    // A season counts toward the episode limit only when its key is a number in
                    // 1..maxSeasons and its value is an array.
                    if (seasonNumber == null || seasonNumber !in 1..limits.maxSeasons) return@mapNotNull null
                    episodeCount += episodes.size
                    // The total carries across seasons, so once it passes maxEpisodes every later
                    // season is dropped here, and the check below turns the whole result into
                    // Failure.
                    if (episodeCount > limits.maxEpisodes) return@mapNotNull null
                    SeriesSeason(
                        seasonNumber = seasonNumber,
                        label = "Season $seasonNumber",
                        episodes = episodes
                            .take(limits.maxEpisodes)
                            .mapNotNull { it.mapEpisode(profile) }
                            .sortedBy { it.episodeNumber },
                    ).takeIf { it.episodes.isNotEmpty() }
                }.sortedBy { it.seasonNumber }
                if (episodeCount > limits.maxEpisodes) {
                    return@withContext SeriesDetailsResult.Failure
                }
                // Seasons whose episodes all fail to map are dropped, so this can be Empty even
                // when the response had episodes.
                if (mappedSeasons.isEmpty()) return@withContext SeriesDetailsResult.Empty
                SeriesDetailsResult.Success(
                    SeriesDetails(
                        seriesId = seriesId,
                        title = fallbackTitle,
                        seasons = mappedSeasons,
                    ),
                )
            }
        } catch (error: CancellationException) {
            trace.event("LOAD_CANCELLED", "stage" to stage)
            throw error
        } catch (error: Exception) {
            val kind = catalogFailureKind(error)
            trace.event(
                if (kind == "TIMEOUT") "LOAD_TIMEOUT" else "LOAD_FAILURE",
                "stage" to stage,
                "kind" to kind,
                "exception" to safeCatalogExceptionName(error),
            )
            SeriesDetailsResult.Failure
        }
    }
}

/*
 * Loads one Xtream series' season and episode lists with a single get_series_info request.
 * Non-Xtream profiles and malformed ids end before any request, and calls wait on the mutex so
 * loads run one after another. The JSON body is turned into numbered seasons under the season and
 * episode caps in limits. The result is merged with the header that SeriesDetailsMapper reads from
 * the same root. Any exception other than cancellation becomes Failure, with a trace event naming
 * the stage it reached.
 */
package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.catalog.catalogFailureKind
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.catalog.safeCatalogExceptionName
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class XtreamSeriesDetailsLoader(
    private val client: HttpClient,
    private val limits: SeriesDetailsLimits = SeriesDetailsLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : SeriesDetailsSource {
    private val json = Json { ignoreUnknownKeys = true }

    // Only one details load runs at a time.
    private val singleFlight = Mutex()

    /**
     * Callers without a trace get a fresh CatalogLoadTrace through the traced overload, so both
     * paths share the lock and the error handling.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
    ): SeriesDetailsResult = details(
        profile = profile,
        seriesId = seriesId,
        fallbackTitle = fallbackTitle,
        trace = CatalogLoadTrace("SeriesDetails", 0L),
    )

    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): SeriesDetailsResult = singleFlight.withLock {
        // This shadows the parameter, so a null trace still yields events.
        val trace = trace ?: CatalogLoadTrace("SeriesDetails", 0L)
        // A non-Xtream profile gives Unavailable, not Failure: the source has no details to offer,
        // but nothing went wrong.
        if (profile !is XtreamConnectionProfile) {
            return@withLock SeriesDetailsResult.Unavailable
        }
        // "xtream-series-123" becomes "123". An id without the prefix passes through as is, so
        // "456" is accepted. "abc" is not all digits and gives Failure, as does an empty
        // remainder.
        val providerSeriesId = seriesId.value.removePrefix("xtream-series-")
        if (providerSeriesId.isEmpty() || !providerSeriesId.all(Char::isDigit)) {
            return@withLock SeriesDetailsResult.Failure
        }
        // Catch blocks report this value, so it must be updated as each step finishes.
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
                stage = "PARSE_DETAILS_PAGE"
                // A missing or non-object "episodes" field means no seasons, not an error.
                val seasons = root["episodes"]?.jsonObjectOrNull()
                    ?: return@withContext SeriesDetailsResult.Unavailable
                // The season cap is checked against the raw key count, before any key is
                // validated.
                if (seasons.isEmpty() || seasons.size > limits.maxSeasons) {
                    return@withContext SeriesDetailsResult.Unavailable
                }
                var episodeCount = 0
                // A season is skipped when its value is not an array or its key is not a number in
                // 1..maxSeasons. The episodeCount total counts only seasons that pass both checks,
                // and it uses raw array sizes before episode mapping. With maxEpisodes 100 and
                // seasons of 60 and 50, the second brings the total to 110, so that season is
                // dropped. The check below then fails the whole load.
                val mappedSeasons = seasons.mapNotNull { (seasonKey, seasonValue) ->
                    val seasonNumber = seasonKey.toIntOrNull()
                    val episodes = seasonValue.jsonArrayOrNull()
                        ?: return@mapNotNull null
                    if (seasonNumber == null || seasonNumber !in 1..limits.maxSeasons) return@mapNotNull null
                    episodeCount += episodes.size
                    if (episodeCount > limits.maxEpisodes) return@mapNotNull null
                    SeriesSeason(
                        seasonNumber = seasonNumber,
                        displayName = "Season $seasonNumber",
                        episodes = episodes
                            .take(limits.maxEpisodes)
                            .mapNotNull { it.mapEpisode(seasonNumber) }
                            .sortedBy { it.episodeNumber },
                    ).takeIf { it.episodes.isNotEmpty() }
                }.sortedBy { it.seasonNumber }
                // Exceeding the total episode cap fails the load instead of returning a partial
                // season list.
                if (episodeCount > limits.maxEpisodes) {
                    return@withContext SeriesDetailsResult.Failure
                }
                if (mappedSeasons.isEmpty()) return@withContext SeriesDetailsResult.Unavailable
                // The mapper's header is kept, but its seasons are replaced with the ones built
                // here and isTruncated is cleared. When the mapper returns null, only
                // fallbackTitle and the seasons are used.
                SeriesDetailsResult.Success(
                    SeriesDetailsMapper.map(root, seriesId, fallbackTitle, limits)?.copy(seasons = mappedSeasons, isTruncated = false)
                        ?: SeriesDetails(
                            seriesId = seriesId,
                            title = fallbackTitle,
                            seasons = mappedSeasons,
                        ),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is logged and rethrown so the coroutine still ends as cancelled instead
            // of returning Failure.
            trace.event("LOAD_CANCELLED", "stage" to stage)
            throw error
        } catch (error: Exception) {
            // Only the "TIMEOUT" kind changes the event name; every other kind is logged as
            // LOAD_FAILURE.
            val kind = error.catalogFailureKind()
            trace.event(
                if (kind == "TIMEOUT") "LOAD_TIMEOUT" else "LOAD_FAILURE",
                "stage" to stage,
                "kind" to kind,
                "exception" to error.safeCatalogExceptionName(),
            )
            // Exceptions thrown in getWithSpec, such as a bad status, an oversized body or a
            // non-object root, end here.
            SeriesDetailsResult.Failure
        }
    }

    /** One player API request: the endpoint and its query parameters. */
    private class ApiSpec(val url: String, val query: List<Pair<String, String>>)

    /**
     * Builds a player API request for [action]. [search] is the provider series id, sent as
     * Xtream's series_id; [category], when given, as category_id. The account credentials go into
     * the query only when [mayCarryCredentials] is set.
     */
    private fun XtreamConnectionProfile.apiSpec(
        action: String,
        category: String?,
        search: String?,
        mayCarryCredentials: Boolean,
    ): ApiSpec = ApiSpec(
        url = CatalogEndpointBuilder.xtreamApiUrl(this),
        query = buildList {
            /**
             * With credentials, xtreamQuery supplies the action along with them; otherwise only
             * the action is sent.
             */
            if (mayCarryCredentials) addAll(CatalogEndpointBuilder.xtreamQuery(this@apiSpec, action)) else add("action" to action)
            category?.let { add("category_id" to it) }
            search?.let { add("series_id" to it) }
        },
    )

    /**
     * Sends [spec] with the details timeouts and returns the body as a JSON object. A status
     * outside 2xx, a body over the payload limit or a body that is not an object throws.
     */
    private suspend fun HttpClient.getWithSpec(spec: ApiSpec): JsonObject =
        prepareGet(spec.url) {
            spec.query.forEach { (key, value) -> parameter(key, value) }
            timeout {
                // These details-specific limits override the client's defaults for this request
                // only.
                requestTimeoutMillis = timeouts.detailsRequestTimeoutMillis
                connectTimeoutMillis = timeouts.connectTimeoutMillis
                socketTimeoutMillis = timeouts.detailsSocketTimeoutMillis
            }
        }.execute { response ->
            check(response.status.value in 200..299) { "status ${response.status.value}" }
            // A null from the bounded read means a limit was exceeded. The body is read inside
            // execute, before the response is released.
            val payload = checkNotNull(response.readSeriesDetailsBounded(limits)) { "payload over limit" }
            // jsonObject throws when the root is an array or a primitive.
            json.parseToJsonElement(payload.decodeToString()).jsonObject
        }

    private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

    private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

    /** Maps one element of a season's episode array through [SeriesDetailsMapper]. */
    private fun JsonElement.mapEpisode(seasonNumber: Int): SeriesEpisode? =
        (this as? JsonObject)?.let { item -> with(SeriesDetailsMapper) { item.toEpisode(seasonNumber) } }
}

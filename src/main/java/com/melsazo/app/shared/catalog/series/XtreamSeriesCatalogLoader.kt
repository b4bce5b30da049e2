/*
 * Loads Xtream series categories or the series list over HTTP, streaming the response body through
 * a byte-level JSON object scanner instead of parsing the whole payload at once. Every public
 * entry point ends up holding one shared mutex, so only one load per loader runs at a time. The
 * load method sends the GET with its timeouts and routes a 200 response to readCategories or
 * readSeries. Those readers handle each scanned object in a callback that deduplicates rows and
 * returns false at the configured count cap, which stops the stream and marks the catalog
 * truncated. Non-200 statuses, over-budget bodies, a scanner that does not finish complete, and
 * exceptions all become Failure, and trace events record the stage.
 */
package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.CatalogRequestTimeouts
import com.melsazo.app.shared.catalog.catalogPosterReference
import com.melsazo.app.shared.catalog.parseProviderCatalogTimestamp
import com.melsazo.app.shared.catalog.providerCategoryIds
import com.melsazo.app.shared.catalog.catalogFailureKind
import com.melsazo.app.shared.catalog.safeCatalogExceptionName
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class XtreamSeriesCatalogLoader(
    private val client: HttpClient,
    private val limits: SeriesCatalogLimits = SeriesCatalogLimits(),
    private val timeouts: CatalogRequestTimeouts = CatalogRequestTimeouts(),
) : SeriesCatalogSource {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Held for the whole request and parse by both trace-taking overloads, so concurrent calls on
     * one loader wait in turn instead of overlapping.
     */
    private val singleFlight = Mutex()

    /**
     * Trace-less overloads build a fresh "Series" trace and go through the locked overloads below.
     */
    override suspend fun categories(profile: ConnectionProfile): SeriesLoadResult =
        categories(profile, CatalogLoadTrace("Series", 0L))

    override suspend fun series(profile: ConnectionProfile): SeriesLoadResult =
        series(profile, CatalogLoadTrace("Series", 0L))

    override suspend fun categories(
        profile: ConnectionProfile,
        trace: CatalogLoadTrace,
    ): SeriesLoadResult = singleFlight.withLock {
        load(profile, "get_series_categories", true, trace)
    }

    override suspend fun series(
        profile: ConnectionProfile,
        trace: CatalogLoadTrace,
    ): SeriesLoadResult = singleFlight.withLock {
        load(profile, "get_series", false, trace)
    }

    private suspend fun load(
        profile: ConnectionProfile,
        action: String,
        categoriesOnly: Boolean,
        trace: CatalogLoadTrace,
    ): SeriesLoadResult {
        // Other profile kinds get Unavailable without any network call, which callers can tell
        // apart from Failure.
        if (profile !is XtreamConnectionProfile) return SeriesLoadResult.Unavailable
        val tracePrefix = if (categoriesOnly) "CATEGORIES" else "CATALOG"
        // Updated by the request block so failures report the stage they happened in.
        var requestStage = "${tracePrefix}_REQUEST"
        return try {
            // Runs on Dispatchers.Default, so the per-byte scanning and JSON parsing stay off the
            // caller's dispatcher.
            withContext(Dispatchers.Default) {
                client.prepareGet(CatalogEndpointBuilder.xtreamApiUrl(profile)) {
                    CatalogEndpointBuilder.xtreamQuery(profile, action).forEach { (key, value) ->
                        parameter(key, value)
                    }
                    timeout {
                        requestTimeoutMillis = timeouts.catalogRequestTimeoutMillis
                        connectTimeoutMillis = timeouts.connectTimeoutMillis
                        socketTimeoutMillis = timeouts.catalogSocketTimeoutMillis
                    }
                }.execute { response ->
                    if (response.status != HttpStatusCode.OK) {
                        trace.event(
                            "${tracePrefix}_STATUS_FAILURE",
                            "status" to response.status.value.toString(),
                        )
                        return@execute SeriesLoadResult.Failure
                    }
                    // Switched before the body is read, so a timeout or error while streaming is
                    // logged under the PARSE stage instead of REQUEST.
                    requestStage = "${tracePrefix}_PARSE"
                    if (categoriesOnly) readCategories(response, trace) else readSeries(response, trace)
                }
            }
        } catch (error: CancellationException) {
            // Logged and rethrown so coroutine cancellation keeps propagating; this catch must
            // stay before the Exception catch, because CancellationException is itself an
            // Exception.
            trace.event("LOAD_CANCELLED", "stage" to requestStage)
            throw error
        } catch (error: Exception) {
            // Only the TIMEOUT kind is reported as LOAD_TIMEOUT; every other kind becomes
            // LOAD_FAILURE.
            val kind = error.catalogFailureKind()
            trace.event(
                if (kind == "TIMEOUT") "LOAD_TIMEOUT" else "LOAD_FAILURE",
                "stage" to requestStage,
                "kind" to kind,
                "exception" to error.safeCatalogExceptionName(),
            )
            SeriesLoadResult.Failure
        }
    }

    private suspend fun readCategories(response: HttpResponse, trace: CatalogLoadTrace): SeriesLoadResult {
        // Insertion order keeps the provider's order, and putIfAbsent keeps the first name seen
        // when a category id repeats.
        val categories = LinkedHashMap<SeriesCategoryId, SeriesCategory>()
        val outcome = response.readSeriesObjects(limits.maxCategoryBytes) { row ->
            val id = row.string("category_id")?.trim().orEmpty()
            // Rows with a blank or missing category_id are dropped without touching the skipped
            // counter, which only counts unparsable objects.
            if (id.isNotEmpty()) {
                // Uses the same prefix as toSeries, so provider id "7" becomes
                // "xtream-series-category-7" on both sides and series line up with their
                // categories.
                val key = SeriesCategoryId("xtream-series-category-$id")
                categories.putIfAbsent(
                    key,
                    SeriesCategory(
                        id = key,
                        name = row.string("category_name")?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Uncategorized",
                    ),
                )
            }
            // Returning false ends the stream; with maxCategories 500 the read stops right after
            // the 500th distinct category and the result is flagged truncated.
            categories.size < limits.maxCategories
        }
        trace.event(
            "CATEGORIES_PARSED",
            "count" to categories.size,
            "bytes" to outcome.receivedBytes,
            "skipped" to outcome.skippedObjects,
        )
        // An invalid read throws away any categories already collected.
        if (!outcome.valid) return SeriesLoadResult.Failure
        return SeriesLoadResult.Success(
            SeriesCatalog(
                categories = categories.values.toList(),
                series = emptyList(),
                isTruncated = outcome.stoppedEarly,
            ),
        )
    }

    private suspend fun readSeries(response: HttpResponse, trace: CatalogLoadTrace): SeriesLoadResult {
        val series = ArrayList<SeriesItem>()
        // Maps each series id to its slot in series, so a repeated row merges into the first entry
        // instead of being appended.
        val indexByProviderId = HashMap<SeriesId, Int>()
        val indexes = LinkedHashMap<SeriesCategoryId, SeriesIntIndexBuffer>()
        val outcome = response.readSeriesObjects(limits.maxSeriesBytes) { row ->
            val item = row.toSeries()
            if (item != null) {
                // Stores series.size, which is exactly the index the new item gets on the next
                // line; a non-null result means the id was already seen.
                val existingIndex = indexByProviderId.putIfAbsent(
                    item.id,
                    series.size,
                )
                if (existingIndex == null) {
                    val index = series.size
                    series += item
                    // Only the primary category's bucket gets the index; additional categories are
                    // carried on the item but not indexed here.
                    indexes.getOrPut(item.categoryId) {
                        SeriesIntIndexBuffer()
                    }.add(index)
                } else {
                    val existing = series[existingIndex]
                    // Example: existing primary A with extras [B], and a duplicate row with
                    // primary C and extras [D], gives [B, D, C] minus A, which is [B, D, C].
                    val mergedCategories = (
                        existing.additionalCategoryIds +
                            item.additionalCategoryIds +
                            item.categoryId.value
                        ) - existing.categoryId.value
                    // Copies the item only when the merged extras differ.
                    if (mergedCategories != existing.additionalCategoryIds) {
                        series[existingIndex] = existing.copy(additionalCategoryIds = mergedCategories)
                    }
                }
            }
            // Only distinct series count toward the cap, because duplicates never grow the list.
            series.size < limits.maxSeries
        }
        trace.event(
            "CATALOG_PARSED",
            "count" to series.size,
            "categories" to indexes.size,
            "bytes" to outcome.receivedBytes,
            "skipped" to outcome.skippedObjects,
        )
        if (!outcome.valid) return SeriesLoadResult.Failure
        return SeriesLoadResult.Success(
            SeriesCatalog(
                categories = emptyList(),
                series = series,
                categoryIndexes = indexes.mapValues { (_, value) -> value.toIntArray() },
                isTruncated = outcome.stoppedEarly,
            ),
        )
    }

    private fun JsonObject.toSeries(): SeriesItem? {
        // Rows without a numeric series_id are dropped here and are not counted as skipped.
        val providerId = string("series_id")?.toLongOrNull() ?: return null
        val providerCategoryId = string("category_id")?.trim()?.takeIf(String::isNotEmpty) ?: "uncategorized"
        // Falls back to the first four characters of releaseDate, so "2019-04-12" gives 2019; a
        // year outside 1888..3000 becomes null.
        val year = string("year")?.toIntOrNull()
            ?: string("releaseDate")?.take(4)?.toIntOrNull()
        return SeriesItem(
            id = SeriesId("xtream-series-$providerId"),
            name = string("name")?.trim()?.takeIf(String::isNotEmpty) ?: "Series $providerId",
            categoryId = SeriesCategoryId("xtream-series-category-$providerCategoryId"),
            coverUrl = catalogPosterReference(seriesPosterFields),
            rating = string("rating")?.trim()?.take(16),
            year = year?.takeIf { it in 1888..3000 },
            providerAddedAt = parseProviderCatalogTimestamp(string("last_modified")),
            additionalCategoryIds = providerCategoryIds("xtream-series-category-")
                .minus("xtream-series-category-$providerCategoryId"),
        )
    }

    /**
     * Objects, arrays and JSON null give null, while a number yields its text, so series_id 42 and
     * "42" parse the same.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private suspend fun HttpResponse.readSeriesObjects(
        byteBudget: Long,
        onObject: (JsonObject) -> Boolean,
    ): SeriesReadOutcome {
        val channel = bodyAsChannel()
        val scanner = SeriesJsonObjectScanner(limits.maxObjectBytes)
        val buffer = ByteArray(limits.readBufferBytes)
        var received = 0L
        var skipped = 0

        return try {
            while (true) {
                // A negative count means the channel has ended; zero bytes just loops back for
                // another read.
                val read = channel.readAvailable(buffer, 0, buffer.size)
                if (read < 0) break
                if (read == 0) continue
                received += read
                // The budget counts raw received bytes and is checked before the chunk is scanned,
                // so going over it fails the whole read even when objects were already accepted.
                if (received > byteBudget) {
                    channel.cancel()
                    return SeriesReadOutcome(
                        valid = false,
                        stoppedEarly = false,
                        receivedBytes = received,
                        skippedObjects = skipped,
                    )
                }
                for (index in 0 until read) {
                    // The scanner hands back an object's bytes only once that object's closing
                    // byte arrives, and null otherwise.
                    val rawObject = scanner.consume(buffer[index]) ?: continue
                    // A malformed object, or JSON that is not an object, only increments skipped
                    // and does not fail the load.
                    val parsed = runCatching { json.parseToJsonElement(rawObject.decodeToString()) as? JsonObject }
                        .getOrNull()
                    if (parsed == null) {
                        skipped++
                    } else if (!onObject(parsed)) {
                        channel.cancel()
                        return SeriesReadOutcome(
                            valid = true,
                            stoppedEarly = true,
                            receivedBytes = received,
                            skippedObjects = skipped,
                        )
                    }
                }
            }
            // valid follows whether the scanner finished in a complete state once the body ended.
            val complete = scanner.finish()
            channel.cancel()
            SeriesReadOutcome(
                valid = complete,
                stoppedEarly = false,
                receivedBytes = received,
                skippedObjects = skipped,
            )
        } catch (error: Throwable) {
            // The channel is cancelled on any error and the error is rethrown, so the catches in
            // load classify it.
            channel.cancel()
            throw error
        }
    }
}

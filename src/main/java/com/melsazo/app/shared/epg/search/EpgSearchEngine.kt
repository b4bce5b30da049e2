/*
 * Runs one programme-guide search for a connection. It checks the query words and filters, takes a
 * channel snapshot for the connection and optional category, and narrows it to unique mapped
 * channels. It then asks the repository to prepare and run a paged programme query, and turns the
 * returned rows into display items against a single clock reading. The snapshot stamp is checked
 * after the query and again after the coverage read, so output built on a changed channel set
 * comes back as STALE. Repository failures become Unavailable outcomes, while cancellation is
 * rethrown.
 */
package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgChannelId
import com.melsazo.app.shared.epg.EpgClock
import com.melsazo.app.shared.epg.EpgCoverage
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Orchestrates one search request: apply mapped category membership, then query the local
 * programme index.
 */
class EpgSearchEngine internal constructor(
    private val channels: EpgSearchChannelSource,
    private val repository: EpgSearchRepository,
    private val clock: EpgClock,
) {
    /**
     * Returns either a page or an Unavailable reason. Each early return happens before the later
     * steps, so a query that is too short or has no filter never touches the channel source or the
     * repository.
     */
    suspend fun search(
        connectionId: ConnectionId,
        queryText: String,
        filters: EpgSearchFilters,
        offset: Int = 0,
        limit: Int = 25,
    ): EpgSearchOutcome {
        // Extract search words before any scope work.
        val terms = EpgSearchText.terms(queryText)
        if (EpgSearchText.isTooShort(terms)) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.QUERY_TOO_SHORT)
        }
        // Whole-guide scans are refused: the search must be constrained by words,
        // a time window, favourites or one category.
        if (terms.isEmpty() &&
            !filters.hasTimeConstraint &&
            !filters.favoritesOnly &&
            filters.categoryId == null
        ) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.NEEDS_FILTER)
        }
        // For example, limit 0 becomes 1, limit 200 becomes 50, and offset -5 becomes 0.
        val boundedLimit = limit.coerceIn(1, 50)
        val boundedOffset = offset.coerceAtLeast(0)

        // Resolve the channel snapshot for the connection and the optional category.
        val scope = channels.snapshot(connectionId, filters.categoryId)
            ?: return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.LOCKED_OR_UNAVAILABLE)

        // Offsets beyond the row cap return an empty page without querying the repository.
        if (boundedOffset >= 500) {
            return emptyPage(scope.stamp)
        }
        // Throws if the coroutine was cancelled while the snapshot was being taken, before any
        // repository work starts.
        coroutineContext.ensureActive()

        // Skip duplicate live channels and keep the first channel per EPG id.
        val queryChannels = LinkedHashMap<EpgChannelId, EpgSearchChannel>()
        // A live id is recorded before the favourites and EPG-id checks, so the first occurrence
        // decides. A later duplicate is skipped even when that first occurrence was filtered out.
        val liveSeen = HashSet<LiveChannelId>()
        scope.channels.forEach { channel ->
            if (!liveSeen.add(channel.id)) return@forEach
            if (filters.favoritesOnly && !channel.isFavorite) return@forEach
            val epgId = channel.epgChannelId ?: return@forEach
            // When two live channels map to one EPG id, result rows for that id take the first
            // channel's name, number, logo and favourite flag.
            queryChannels.putIfAbsent(epgId, channel)
        }
        if (queryChannels.isEmpty()) return emptyPage(scope.stamp)

        // Runs only after an empty scope has already returned. CancellationException is caught
        // first so that the generic Exception branch cannot turn a cancellation into FAILED.
        val readiness = try {
            repository.prepareSearch(connectionId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.FAILED)
        }
        if (readiness == EpgSearchReadiness.NO_CACHE) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.NO_GUIDE)
        }

        // Folded channel names are matched in memory; only matching channel IDs go into the spec.
        val foldedChannelNames = if (
            EpgSearchField.CHANNEL_NAME in filters.fields &&
            terms.isNotEmpty()
        ) {
            // Each channel name is folded once here and reused for every term below.
            queryChannels.mapValues { EpgSearchText.fold(it.value.name) }
        } else {
            emptyMap()
        }

        val searchTerms = terms.map { term ->
            val channelIds = if (EpgSearchField.CHANNEL_NAME in filters.fields) {
                // Each term carries the EPG ids whose folded channel name contains it, so a term
                // can match by channel name even if no programme text contains it.
                foldedChannelNames.filterValues { it.contains(term) }.keys
            } else {
                emptySet()
            }
            EpgSearchTerm(term, channelIds)
        }
        // CHANNEL_NAME is removed because channel-name matching was already resolved above into
        // per-term channel ids.
        val programmeFields = filters.fields - EpgSearchField.CHANNEL_NAME
        // With no programme field selected and no channel name matching any term,
        // there is nothing to search.
        if (
            terms.isNotEmpty() &&
            programmeFields.isEmpty() &&
            searchTerms.all { it.channelIds.isEmpty() }
        ) {
            return emptyPage(scope.stamp)
        }

        // This single reading feeds both the spec and the status classification below, so the two
        // agree on what is on air.
        val now = clock.nowMillis()
        // Totals are requested only for the first page, matching the coverage read, which is also
        // done only at offset 0.
        val spec =
            EpgProgrammeSearchSpec(
                connectionId = connectionId,
                scopeChannelIds = queryChannels.keys.toList(),
                terms = searchTerms,
                textFields = programmeFields,
                time = filters.time,
                fromMillis = filters.fromMillis,
                toMillis = filters.toMillis,
                nowMillis = now,
                offset = boundedOffset,
                limit = boundedLimit,
                countTotal = boundedOffset == 0,
            )

        val databasePage = try {
            repository.search(spec)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.FAILED)
        }
        // Stops here if the coroutine was cancelled during the query, before the stamp check and
        // item building.
        coroutineContext.ensureActive()
        // Validate again before exposing any programme data from the now-finished query.
        if (!channels.isCurrent(scope.stamp)) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.STALE)
        }

        // Rows whose EPG id is not in queryChannels are dropped, so a page can hold fewer items
        // than the rows returned.
        val items =
            databasePage.rows.mapNotNull { row ->
                val channel = queryChannels[row.epgChannelId] ?: return@mapNotNull null
                // Text is clipped to 160 characters, or 320 for the synopsis. A subtitle or
                // synopsis that is blank after trimming becomes null.
                EpgSearchResultItem(
                    channelId = channel.id,
                    categoryId = channel.categoryId,
                    channelName = channel.name.take(160),
                    channelNumber = channel.number,
                    logoUrl = channel.logoUrl,
                    programmeId =
                        epgSearchProgrammeId(row.startMillis, row.stopMillis, row.title),
                    title = row.title.take(160),
                    subtitle =
                        row.subtitle?.trim()
                            ?.takeIf(String::isNotEmpty)
                            ?.take(160),
                    synopsis =
                        row.synopsis?.trim()
                            ?.takeIf(String::isNotEmpty)
                            ?.take(320),
                    startMillis = row.startMillis,
                    stopMillis = row.stopMillis,
                    status =
                        when {
                            // The stop time is exclusive. For example, with now = 1000, a row from
                            // 900 to 1000 is FINISHED and a row from 900 to 1001 is ON_AIR.
                            row.startMillis <= now && row.stopMillis > now ->
                                EpgSearchStatus.ON_AIR

                            row.startMillis > now -> EpgSearchStatus.UPCOMING
                            else -> EpgSearchStatus.FINISHED
                        },
                    durationMillis =
                        (row.stopMillis - row.startMillis).coerceAtLeast(0L),
                    isFavorite = channel.isFavorite,
                )
            }

        // A coverage failure only leaves the stored range null; it does not fail the whole search.
        val coverage: EpgCoverage? =
            if (boundedOffset == 0) {
                try {
                    repository.coverage(connectionId)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
        // A second check covers the time spent reading coverage after the first check passed.
        if (!channels.isCurrent(scope.stamp)) {
            return EpgSearchOutcome.Unavailable(EpgSearchUnavailable.STALE)
        }

        // For example, offset 450 with limit 50 gives 500, which is not below 500, so hasMore is
        // false even if the repository found more rows.
        return EpgSearchOutcome.Page(
            items = items,
            hasMore =
                databasePage.hasMore &&
                    (boundedOffset + boundedLimit) < 500,
            total = databasePage.totalMatches,
            totalIsCapped = databasePage.totalIsLowerBound,
            stamp = scope.stamp,
            storedFromMillis = coverage?.minimumStartMillis,
            storedToMillis = coverage?.maximumStopMillis,
        )
    }

    /**
     * Carries the snapshot stamp but no stored range and no total beyond zero.
     */
    private fun emptyPage(stamp: EpgSearchStamp): EpgSearchOutcome {
        return EpgSearchOutcome.Page(
            items = emptyList(),
            hasMore = false,
            total = 0,
            totalIsCapped = false,
            stamp = stamp,
            storedFromMillis = null,
            storedToMillis = null,
        )
    }
}

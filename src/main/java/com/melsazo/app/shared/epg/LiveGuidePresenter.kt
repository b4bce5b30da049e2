/*
 * Loads one page of live channels with their programme guide for a time window and keeps the
 * resulting LiveGuideUiState. The public navigation calls only update pageStart, category or
 * visibleWindowStart and then call load. load reads those fields, fetches channels and programmes,
 * trims rows and blocks to the limits, and stores the new state. Every load and every cancel bumps
 * generation, and a load whose number is no longer current after suspension returns the stored
 * state instead of its own. open must run first, since load returns the stored state while
 * connection or category is null.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import java.util.concurrent.CancellationException

/**
 * Six hours in milliseconds, 21_600_000; forward and backward step by this amount.
 */
const val LIVE_GUIDE_VISIBLE_WINDOW_MILLIS = 6L * 60L * 60_000L
const val LIVE_GUIDE_MAX_WINDOW_MILLIS = 6L * 60L * 60_000L
const val LIVE_GUIDE_PAGE_SIZE = 12
/**
 * Cap on rows per page, applied after fetching LIVE_GUIDE_PAGE_SIZE channels.
 */
const val LIVE_GUIDE_MAX_ROWS = 24
/**
 * Total programme blocks across all rows of one page; each row takes from what earlier rows leave.
 */
const val LIVE_GUIDE_MAX_PROGRAMMES = 2_048
const val LIVE_GUIDE_MAX_PER_CHANNEL = 128
const val LIVE_GUIDE_MAX_SYNOPSIS_CHARS = 320
const val LIVE_GUIDE_MAX_SUBTITLE_CHARS = 160

class LiveGuidePresenter(
    private val channels: LiveGuideChannelSource,
    private val epg: EpgRepository,
    private val clock: EpgClock,
) {
    /**
     * Null before open and after cancel, which makes load return the stored state.
     */
    private var connection: ConnectionId? = null
    private var category: LiveCategoryId? = null
    private var pageStart = 0
    private var visibleWindowStart = 0L
    /**
     * Shared by load and cancel to tell whether a finished fetch is still the latest request.
     */
    private var generation = 0L
    private var coverage: EpgCoverage? = null
    /**
     * EPG cache generation for which coverage was last fetched; coverage is reused while it
     * matches.
     */
    private var coverageGeneration: Long? = null
    private var state: LiveGuideUiState = LiveGuideUiState.Idle

    suspend fun open(connectionId: ConnectionId, categoryId: LiveCategoryId): LiveGuideUiState {
        connection = connectionId
        category = categoryId
        pageStart = 0
        // open resets the time window and clears coverageGeneration so coverage is fetched again
        // on this load.
        visibleWindowStart = initialWindow(clock.nowMillis())
        coverage = null
        coverageGeneration = null
        return load()
    }

    suspend fun nextPage(): LiveGuideUiState {
        pageStart += 12
        return load()
    }

    suspend fun previousPage(): LiveGuideUiState {
        pageStart = (pageStart - 12).coerceAtLeast(0)
        return load()
    }

    suspend fun ensureVisible(channelId: LiveChannelId): LiveGuideUiState {
        val activeCategory = category ?: return state
        // A null index from the source is treated like not found, leaving state unchanged.
        val index = channels.indexOf(activeCategory, channelId) ?: -1
        if (index < 0) return state
        // Rounds down to the page containing the channel, e.g. index 25 gives pageStart 24.
        pageStart = (index / LIVE_GUIDE_PAGE_SIZE) * LIVE_GUIDE_PAGE_SIZE
        return load()
    }

    suspend fun changeCategory(categoryId: LiveCategoryId): LiveGuideUiState {
        category = categoryId
        pageStart = 0
        return load()
    }

    /**
     * Duplicates are dropped. Returns the first candidate whose channel list contains channelId,
     * or null.
     */
    suspend fun locate(candidates: List<LiveCategoryId>, channelId: LiveChannelId): LiveCategoryId? =
        candidates.distinct().firstOrNull { (channels.indexOf(it, channelId) ?: -1) >= 0 }

    suspend fun showProgramme(categoryId: LiveCategoryId, channelId: LiveChannelId, startMillis: Long): LiveGuideUiState {
        // Only valid after open, because load needs the connection.
        if (connection == null) return state
        val index = channels.indexOf(categoryId, channelId) ?: -1
        if (index < 0) return state
        category = categoryId
        pageStart = (index / LIVE_GUIDE_PAGE_SIZE) * LIVE_GUIDE_PAGE_SIZE
        // Aligns the time window to the programme start the same way now() does to the clock.
        visibleWindowStart = initialWindow(startMillis)
        return load()
    }

    suspend fun forward(): LiveGuideUiState {
        visibleWindowStart += LIVE_GUIDE_VISIBLE_WINDOW_MILLIS
        return load()
    }

    suspend fun backward(): LiveGuideUiState {
        visibleWindowStart -= LIVE_GUIDE_VISIBLE_WINDOW_MILLIS
        return load()
    }

    suspend fun now(): LiveGuideUiState {
        visibleWindowStart = initialWindow(clock.nowMillis())
        return load()
    }

    suspend fun retry(): LiveGuideUiState = load()

    fun cancel() {
        // Bumping generation makes any load still suspended discard its result.
        generation += 1
        connection = null
        category = null
        coverage = null
        coverageGeneration = null
        state = LiveGuideUiState.Idle
    }

    fun current(): LiveGuideUiState = state

    private suspend fun load(): LiveGuideUiState {
        val currentConnection = connection ?: return state
        val currentCategory = category ?: return state
        val localGeneration = generation + 1
        generation = localGeneration
        val existing = state as? LiveGuideUiState.Loaded
        // A previous Loaded state is shown as loading, with its old error cleared, until the fetch
        // finishes.
        if (existing != null) state = existing.copy(isLoading = true, error = null)
        return try {
            val total = channels.channelCount(currentCategory)
            // Clamps pageStart to the last page start. With 30 channels the maximum is (29 / 12) *
            // 12 = 24, and with none it is 0.
            val currentPageStart = pageStart.coerceIn(0, ((total - 1).coerceAtLeast(0) / LIVE_GUIDE_PAGE_SIZE) * LIVE_GUIDE_PAGE_SIZE)
            pageStart = currentPageStart
            val page = channels.channels(currentCategory, currentPageStart, LIVE_GUIDE_PAGE_SIZE).take(LIVE_GUIDE_MAX_ROWS)
            val epgIds = page.mapNotNull { it.epgChannelId }.distinct().take(LIVE_GUIDE_MAX_ROWS)
            val metadataGeneration = epg.cacheInfo(currentConnection)?.generation
            // Coverage is only refetched when the cached EPG generation changes.
            if (metadataGeneration != coverageGeneration) {
                // With no cache generation the coverage is cleared, which makes both time
                // directions count as available.
                coverage = metadataGeneration?.let { epg.coverage(currentConnection) }
                coverageGeneration = metadataGeneration
            }
            val requestedStart = visibleWindowStart
            val requestedEnd = requestedStart + LIVE_GUIDE_MAX_WINDOW_MILLIS
            val loadedEnd = requestedStart + LIVE_GUIDE_VISIBLE_WINDOW_MILLIS
            val programmes = epg.guideProgrammes(currentConnection, epgIds, requestedStart, requestedEnd)
            // A newer load started while this one was suspended.
            if (localGeneration != generation) return state
            var totalBlocks = 0
            var anyLimited = false
            val rows = page.map { channel ->
                val channelProgrammes = channel.epgChannelId?.let { programmes[it] }.orEmpty()
                // Keeps every block that overlaps the window at all, so a programme that began
                // before requestedStart still appears.
                val overlapping = channelProgrammes.filter { it.startMillis < requestedEnd && it.stopMillis > requestedStart }
                val channelBlocks = overlapping.take(LIVE_GUIDE_MAX_PER_CHANNEL)
                if (overlapping.size > LIVE_GUIDE_MAX_PER_CHANNEL) anyLimited = true
                // Rows share one budget. Once it is used up, later rows get no blocks and the
                // state is marked truncated.
                val remaining = (LIVE_GUIDE_MAX_PROGRAMMES - totalBlocks).coerceAtLeast(0)
                if (channelBlocks.size > remaining) anyLimited = true
                val boundedBlocks = channelBlocks.take(remaining)
                totalBlocks += boundedBlocks.size
                LiveGuideRow(
                    channelId = channel.id,
                    channelName = channel.name.take(160),
                    channelNumber = channel.number,
                    logoUrl = channel.logoUrl,
                    programmes = boundedBlocks,
                )
            }
            val coverage = coverage
            // hasNextPage holds while this page ends before the last channel. Without coverage,
            // earlier and later time are always offered.
            val next = LiveGuideUiState.Loaded(
                categoryId = currentCategory,
                pageStart = currentPageStart,
                totalChannels = total,
                hasPreviousPage = currentPageStart > 0,
                hasNextPage = currentPageStart + page.size < total,
                queryWindowStartMillis = requestedStart,
                queryWindowEndMillis = requestedEnd,
                visibleWindowStartMillis = visibleWindowStart,
                visibleWindowEndMillis = loadedEnd,
                hasEarlierTime = coverage == null || visibleWindowStart > coverage.minimumStartMillis,
                hasLaterTime = coverage == null || loadedEnd < coverage.maximumStopMillis,
                rows = rows,
                isTruncated = anyLimited,
            )
            state = next
            next
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A failure from a superseded load leaves the newer state alone. Otherwise a Loaded
            // state keeps its rows and gains an error message; with no Loaded state, Idle is
            // returned and the stored state stays as it was.
            if (localGeneration != generation) return state
            (state as? LiveGuideUiState.Loaded)
                ?.copy(isLoading = false, error = "Guide data is temporarily unavailable.")
                ?.also { state = it }
                ?: LiveGuideUiState.Idle
        }
    }

    // Start of the current half hour, one hour back.
    private fun initialWindow(instant: Long): Long {
        // Example: instant 6_000_000 rounds down to 5_400_000, and subtracting one hour gives
        // 1_800_000.
        return instant / 1_800_000L * 1_800_000L - 3_600_000L
    }
}

/*
 * Drives programme-guide data for a live channel list: it reads cache info, matches live channels
 * to guide channels, launches a sync in the given scope and reports state snapshots and
 * per-channel now/next rows through two callbacks. start clears the previous session with cancel
 * and then calls begin. begin, applySync, the maintenance loop, onForeground and updateVisible all
 * end in refreshRowsAndSchedule, which queries rows, strips expired programmes and schedules its
 * own rerun at the next programme boundary. A session token, raised by begin and cancel, and a
 * row-request generation are rechecked after every suspending call, so outdated work drops its
 * result.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveEpgCoordinator(
    private val repository: EpgRepository,
    private val sync: EpgSyncService,
    private val clock: EpgClock,
    private val scope: CoroutineScope,
    private val sleeper: EpgSleeper = defaultEpgSleeper,
) {
    // Bumped on every begin/cancel; asynchronous work drops its result when the token has moved on.
    private var token = 0
    private var syncJob: Job? = null
    private var scheduleJob: Job? = null
    private var maintenanceJob: Job? = null
    /**
     * Set only around the sync call in checkForUpdate; refresh and checkForUpdate both refuse to
     * start while it is true.
     */
    private var updateCheckRunning = false
    private var connection: ConnectionId? = null
    /**
     * Replaced wholesale by associate; refreshRowsAndSchedule compares it by identity to notice a
     * remap that happened during its query.
     */
    private var mapping: Map<LiveChannelId, EpgChannelId> = emptyMap()
    private var live: List<LiveChannel> = emptyList()
    private var callback: (suspend (LiveEpgSnapshot) -> Unit)? = null
    private var rowsCallback: (suspend (Map<LiveChannelId, LiveEpgChannelUi>) -> Unit)? = null
    private var visibleIds: List<LiveChannelId> = emptyList()
    /**
     * Holds only rows that still have a now or next programme; its keys are queried again while
     * refreshCachedRows is set.
     */
    private var latestRows: Map<LiveChannelId, LiveEpgChannelUi> = emptyMap()
    // Generation of row queries; only the latest one may publish rows.
    private var rowRequest = 0
    /**
     * Sticky: once set, it stays set until a row query succeeds, so cached ids are retried after a
     * failed query.
     */
    private var refreshCachedRows = false
    private var playingChannel: () -> LiveChannelId? = { null }
    private var resultSummary = EpgMatchSummary(0, 0, 0, 0)

    /**
     * cancel runs first so the old session's jobs and callbacks are gone before the new ones are
     * stored.
     */
    suspend fun start(
        id: ConnectionId,
        live: List<LiveChannel>,
        initiallyVisible: List<LiveChannelId>,
        update: suspend (LiveEpgSnapshot) -> Unit,
        rows: suspend (Map<LiveChannelId, LiveEpgChannelUi>) -> Unit,
        playingChannel: () -> LiveChannelId? = { null },
    ) {
        cancel()
        this.live = live
        visibleIds = initiallyVisible
        callback = update
        rowsCallback = rows
        this.playingChannel = playingChannel
        begin(id, forceSync = false)
    }

    /**
     * Returns false when there is no connection or a sync or update check is already running. The
     * launched job runs begin, which reassigns syncJob to the nested sync launch.
     */
    fun refresh(): Boolean {
        val id = connection ?: return false
        if (syncJob?.isActive == true || updateCheckRunning) return false
        syncJob = scope.launch { begin(id, forceSync = true) }
        return true
    }

    suspend fun updateVisible(channelIds: List<LiveChannelId>) {
        visibleIds = channelIds
        refreshRowsAndSchedule(token, includeCached = false)
    }

    /**
     * The identity check after associate notices a newer call that replaced the list while guide
     * channels were being loaded.
     */
    suspend fun updateAuthorizedChannels(id: ConnectionId, channels: List<LiveChannel>) {
        if (connection != id) return
        live = channels
        val requestToken = token
        associate(id, channels)
        if (live !== channels) return
        refreshRowsAndSchedule(requestToken, includeCached = true)
    }

    fun currentRows(): Map<LiveChannelId, LiveEpgChannelUi> = latestRows

    /**
     * Raising the token invalidates every earlier request, so each later suspension point checks
     * it again before acting.
     */
    private suspend fun begin(id: ConnectionId, forceSync: Boolean) {
        val requestToken = ++token
        connection = id
        scheduleJob?.cancel()
        maintenanceJob?.cancel()
        // A forced begin runs inside syncJob itself, so cancelling it here would cancel this call.
        if (!forceSync) syncJob?.cancel()
        val cache = repository.cacheInfo(id)
        if (requestToken != token) return
        if (cache == null) {
            callback?.invoke(LiveEpgSnapshot(if (forceSync) LiveEpgState.SYNCING else LiveEpgState.NO_CACHE))
        } else {
            associate(id, live)
            if (requestToken != token) return
            callback?.invoke(snapshot(if (forceSync) LiveEpgState.SYNCING else LiveEpgState.LOADING_CACHE, cache))
            refreshRowsAndSchedule(requestToken, includeCached = false)
        }
        if (requestToken != token) return
        // The sync starts even when a cache exists, and its result is applied only if this request
        // is still current.
        syncJob = scope.launch {
            applySync(id, requestToken, sync.sync(id, forceSync))
        }
        startMaintenance(id, requestToken)
    }

    /**
     * Updated rebuilds the mapping and sets includeCached, because the guide channel list may have
     * changed. FreshCache and StaleAvailable reuse the current mapping. NoCache publishes nothing.
     */
    private suspend fun applySync(id: ConnectionId, requestToken: Int, result: EpgSyncResult) {
        if (requestToken != token) return
        when (result) {
            is EpgSyncResult.Updated -> {
                associate(id, live)
                if (requestToken != token) return
                callback?.invoke(snapshot(LiveEpgState.FRESH, result.cache))
                refreshRowsAndSchedule(requestToken, includeCached = true)
            }
            is EpgSyncResult.FreshCache -> {
                callback?.invoke(snapshot(LiveEpgState.FRESH, result.cache))
                refreshRowsAndSchedule(requestToken, includeCached = false)
            }
            is EpgSyncResult.StaleAvailable -> {
                callback?.invoke(snapshot(LiveEpgState.STALE, result.cache))
                refreshRowsAndSchedule(requestToken, includeCached = false)
            }
            EpgSyncResult.NotConfigured -> callback?.invoke(LiveEpgSnapshot(LiveEpgState.NOT_CONFIGURED))
            is EpgSyncResult.Failure -> callback?.invoke(LiveEpgSnapshot(LiveEpgState.FAILURE_WITHOUT_CACHE))
            EpgSyncResult.NoCache -> Unit
        }
    }

    /**
     * Wakes every 15 minutes and stops once the token moves past requestToken or the job is
     * cancelled.
     */
    private fun startMaintenance(id: ConnectionId, requestToken: Int) {
        maintenanceJob?.cancel()
        maintenanceJob = scope.launch {
            while (isActive && requestToken == token) {
                sleeper.sleep(MAINTENANCE_MILLIS)
                if (requestToken != token) break
                checkForUpdate(id, requestToken)
            }
        }
    }

    /**
     * Only Updated and StaleAvailable results are applied. Other results and ordinary exceptions
     * are dropped, while cancellation is rethrown so coroutine cancellation still propagates.
     */
    private suspend fun checkForUpdate(id: ConnectionId, requestToken: Int) {
        // Skips while a sync job or another check is running so two syncs never overlap.
        if (requestToken != token || syncJob?.isActive == true || updateCheckRunning) return
        updateCheckRunning = true
        val result = try {
            sync.sync(id, false)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return
        } finally {
            updateCheckRunning = false
        }
        if (result !is EpgSyncResult.Updated && result !is EpgSyncResult.StaleAvailable) return
        applySync(id, requestToken, result)
    }

    /**
     * Reschedules rows, including cached ones, then checks for a guide update, all under the token
     * current at the call.
     */
    fun onForeground() {
        val id = connection ?: return
        val requestToken = token
        scope.launch { refreshRowsAndSchedule(requestToken, includeCached = true); checkForUpdate(id, requestToken) }
    }

    /**
     * Translates local ids to guide ids and queries each guide id once, even when several channels
     * share it. Channels with no mapping or no returned row are left out of the result, and titles
     * are cut to 160 characters.
     */
    suspend fun visible(channelIds: List<LiveChannelId>): Map<LiveChannelId, LiveEpgChannelUi> {
        val id = connection ?: return emptyMap()
        val activeMapping = mapping
        val rows = repository.currentAndNext(
            id,
            channelIds.mapNotNull { activeMapping[it] }.distinct(),
            clock.nowMillis(),
        )
        return channelIds.mapNotNull { local ->
            val epg = activeMapping[local] ?: return@mapNotNull null
            val row = rows[epg] ?: return@mapNotNull null
            local to LiveEpgChannelUi(
                now = row.current?.let {
                    NowProgrammeUi(it.title.value.take(160), it.start.epochMilliseconds, it.stop.epochMilliseconds, false)
                },
                next = row.next?.let {
                    NextProgrammeUi(it.title.value.take(160), it.start.epochMilliseconds, it.stop.epochMilliseconds)
                },
            )
        }.toMap()
    }

    fun isSyncing(): Boolean = syncJob?.isActive == true

    /**
     * Rows land in two maps: updates is what the rows callback receives, and displayed becomes
     * latestRows.
     */
    private suspend fun refreshRowsAndSchedule(requestToken: Int, includeCached: Boolean = false) {
        if (requestToken != token) return
        if (includeCached) refreshCachedRows = true
        val requestGeneration = ++rowRequest
        val activeMapping = mapping
        val queryIds = buildSet { addAll(visibleIds); playingChannel()?.let(::add); if (refreshCachedRows) addAll(latestRows.keys) }
        // null means the query failed, in which case previously shown rows are kept.
        val freshRows = try { visible(queryIds.toList()) } catch (failure: CancellationException) { throw failure } catch (_: Exception) { null }
        // The result is dropped if a newer session, a newer row request or a new mapping appeared
        // during the query.
        if (requestToken != token || requestGeneration != rowRequest || activeMapping !== mapping) return
        val now = clock.nowMillis()
        var expired = false
        if (freshRows != null) refreshCachedRows = false
        val updates = LinkedHashMap<LiveChannelId, LiveEpgChannelUi>()
        val displayed = LinkedHashMap<LiveChannelId, LiveEpgChannelUi>()
        // Every queried row goes into updates, even an empty one, so the UI clears it. Only
        // non-empty rows are displayed.
        freshRows.orEmpty().forEach { (id, row) ->
            val active = row.withoutExpiredProgrammes(now)
            expired = expired || active !== row
            updates[id] = active
            if (active.now != null || active.next != null) displayed[id] = active
        }
        // Old rows that are still mapped and were not re-queried, or all of them after a failed
        // query, are trimmed and kept. Other old rows with no fresh entry get an empty row to
        // clear them.
        latestRows.forEach { (id, previous) ->
            if (id in activeMapping && (freshRows == null || id !in queryIds)) {
                val active = previous.withoutExpiredProgrammes(now)
                if (active.now != null || active.next != null) displayed[id] = active
                if (active !== previous) updates[id] = active
            } else if (id !in displayed && id !in updates) {
                updates[id] = LiveEpgChannelUi(null, null)
            }
        }
        latestRows = displayed
        scheduleJob?.cancel()
        // Example: now=10_000, one row ends at 70_000 and another's next starts at 40_000, giving
        // 40_000 and a delay of 31_000. With nothing displayed, the delay is 301_000. If something
        // expired, the fold starts at now, so the delay is 1_000.
        val nextChange = displayed.values.fold(if (expired) now else Long.MAX_VALUE) { result, row ->
            val stop = row.now?.stopMillis?.takeIf { it > now }
            val start = row.next?.startMillis?.takeIf { it > now }
            minOf(result, stop ?: Long.MAX_VALUE, start ?: Long.MAX_VALUE)
        }.takeIf { it != Long.MAX_VALUE } ?: (now + FALLBACK_REFRESH_MILLIS)
        val delayMillis = (nextChange - now + CLOCK_TOLERANCE_MILLIS).coerceAtLeast(1_000L)
        // scheduleJob is nulled before the rerun so that the rerun's own cancel of scheduleJob
        // does not cancel this coroutine.
        scheduleJob = scope.launch { sleeper.sleep(delayMillis); if (requestToken == token) { scheduleJob = null; refreshRowsAndSchedule(requestToken, includeCached = false) } }
        rowsCallback?.invoke(updates)
    }

    /**
     * Returns the same instance when nothing expired, which the identity checks above rely on to
     * detect change.
     */
    private fun LiveEpgChannelUi.withoutExpiredProgrammes(at: Long): LiveEpgChannelUi {
        val current = now?.takeIf { it.stopMillis > at }
        val upcoming = next?.takeIf { it.startMillis > at }
        return if (current === now && upcoming === next) this else LiveEpgChannelUi(current, upcoming)
    }

    /**
     * Raising the token makes any coroutine still in flight discard its result, even one that has
     * not reached a cancellation point.
     */
    fun cancel() {
        token++
        syncJob?.cancel()
        scheduleJob?.cancel()
        maintenanceJob?.cancel()
        syncJob = null
        scheduleJob = null
        maintenanceJob = null
        connection = null
        mapping = emptyMap()
        live = emptyList()
        callback = null
        rowsCallback = null
        visibleIds = emptyList()
        latestRows = emptyMap()
        refreshCachedRows = false
        playingChannel = { null }
    }

    /**
     * Checks the token, connection and list identity after loading guide channels. Unmatched
     * channels are left out of the mapping.
     */
    private suspend fun associate(id: ConnectionId, channels: List<LiveChannel>) {
        val requestToken = token
        val epgChannels = repository.channels(id)
        if (requestToken != token || connection != id || live !== channels) return
        val match = EpgChannelMatcher().match(channels, epgChannels)
        resultSummary = match.summary
        mapping = channels.associate { channel ->
            channel.id to match.epgIdFor(channel.id)
        }.filterValues { it != null }.mapValues { it.value!! }
    }

    /**
     * Combines the cache's download time and programme count with the last match summary's counts.
     */
    private fun snapshot(state: LiveEpgState, cache: EpgCacheInfo) = LiveEpgSnapshot(
        state,
        cache.downloadedAtMillis,
        resultSummary.exactMatches,
        resultSummary.fallbackMatches,
        resultSummary.unmatched,
        resultSummary.ambiguous,
        cache.summary.acceptedProgrammes,
    )

    private companion object {
        // 15 minutes between update checks, 5 minutes as a fallback row refresh, and 1 second
        // added past each boundary.
        const val MAINTENANCE_MILLIS = 15L * 60L * 1_000L
        const val FALLBACK_REFRESH_MILLIS = 5L * 60L * 1_000L
        const val CLOCK_TOLERANCE_MILLIS = 1_000L
    }
}

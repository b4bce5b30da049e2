/*
 * Holds the UI state for a debounced EPG search on one connection and publishes it as `state`.
 * Query, filter, retry and invalidation requests all go through `schedule`, which cancels the
 * previous job and launches `run` against the engine. Results, Unavailable or Idle then replace
 * Searching. `open` must come first, because `schedule` and `loadMore` do nothing without a
 * connection. `open` also watches channel changes so results get rebuilt. The `generation`
 * counter, `job` and `stamp` are shared by all coroutines, and only the newest request may write
 * state.
 */
package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgSleeper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class EpgSearchPresenter(
    private val engine: EpgSearchEngine,
    private val channels: EpgSearchChannelSource,
    private val scope: CoroutineScope,
    private val sleeper: EpgSleeper = defaultSleeper,
    private val debounceMillis: Long = DEBOUNCE_MILLIS,
) {
    private val _state = MutableStateFlow<EpgSearchUiState>(EpgSearchUiState.Idle)
    val state: StateFlow<EpgSearchUiState> = _state.asStateFlow()

    private var connection: ConnectionId? = null
    private var query = ""
    private var filters = EpgSearchFilters()

    // Generation guard: any older in-flight search/page result that lands after
    // the user has typed again (or changed connection, or invalidated) is
    // discarded rather than allowed to overwrite newer results.
    private var generation = 0
    private var job: Job? = null
    /**
     * Stamp of the first page shown; later pages must carry the same stamp, and `revalidate`
     * checks it against the channel source.
     */
    private var stamp: EpgSearchStamp? = null
    private var watcher: Job? = null

    /** Opens search for [connectionId] and resets all optional state. */
    fun open(connectionId: ConnectionId) {
        // Cancels any earlier job and watcher and bumps the generation, so nothing from a previous
        // connection can write state after reopening.
        close()
        connection = connectionId
        query = ""
        filters = EpgSearchFilters()
        // Each emission of channel changes calls `invalidate`, which drops the current results and
        // reruns the same criteria.
        watcher = scope.launch {
            channels.changes.collect { invalidate() }
        }
    }

    fun close() {
        // Raising the generation makes any still-running coroutine discard its outcome, even if it
        // finishes before its cancellation takes effect.
        generation += 1
        job?.cancel()
        watcher?.cancel()
        job = null
        watcher = null
        connection = null
        query = ""
        stamp = null
        filters = EpgSearchFilters()
        _state.value = EpgSearchUiState.Idle
    }

    /** Updates the user's query and runs it after the typing debounce. */
    fun setQuery(text: String) {
        query = text
        schedule(immediate = false)
    }

    /** Applies [next] immediately, without the typing debounce. */
    fun setFilters(next: EpgSearchFilters) {
        filters = next
        schedule(immediate = true)
    }

    /**
     * Reruns the current query and filters at once; nothing happens while no connection is open.
     */
    fun retry() = schedule(immediate = true)

    /** Drops the current stamp and re-runs if the user still has criteria. */
    fun invalidate() {
        if (connection == null) return
        generation += 1
        job?.cancel()
        stamp = null
        _state.value = EpgSearchUiState.Idle
        schedule(immediate = true)
    }

    /** Invalidates the results when their stamp is no longer current. */
    fun revalidate() {
        val current = stamp ?: return
        if (!channels.isCurrent(current)) invalidate()
    }

    fun loadMore() {
        val currentConnection = connection ?: return
        val current = _state.value as? EpgSearchUiState.Results ?: return
        if (!current.hasMore || current.loadingMore) return
        // Pages also take a new generation, so typing or changing filters during a page load
        // discards that page.
        val requestGeneration = ++generation
        _state.value = current.copy(loadingMore = true)
        job?.cancel()
        job = scope.launch {
            val outcome =
                run(currentConnection, current.query, current.filters, current.items.size)
            if (requestGeneration != generation) return@launch
            val page = outcome as? EpgSearchOutcome.Page
            // A failed page, or a stamp different from the first page's, means the underlying data
            // changed, so the search restarts from offset 0 instead of mixing pages.
            if (page == null || page.stamp != stamp) {
                stamp = null
                _state.value = EpgSearchUiState.Idle
                schedule(immediate = true)
                return@launch
            }
            // Items are keyed by channel and programme pair; a page item whose pair is already
            // listed is dropped rather than shown twice.
            val seen = current.items.map { it.channelId to it.programmeId }.toSet()
            _state.value = current.copy(
                items = current.items + page.items.filterNot { (it.channelId to it.programmeId) in seen },
                hasMore = page.hasMore,
                loadingMore = false,
            )
        }
    }

    private fun schedule(immediate: Boolean) {
        val currentConnection = connection ?: return
        val requestGeneration = ++generation
        job?.cancel()
        // Query and filters are captured now, so the coroutine and the resulting Results use the
        // values from the time of scheduling.
        val currentQuery = query
        val currentFilters = filters
        val terms = EpgSearchText.terms(currentQuery)
        val hasCriteria =
            terms.isNotEmpty() ||
                currentFilters.hasTimeConstraint ||
                currentFilters.favoritesOnly ||
                currentFilters.categoryId != null
        // With no terms and no filter constraint there is nothing to search, so no job runs and
        // the state returns to Idle.
        if (!hasCriteria) {
            stamp = null
            _state.value = EpgSearchUiState.Idle
            return
        }
        _state.value = EpgSearchUiState.Searching
        job = scope.launch {
            // Only typing is debounced; a newer keystroke cancels this job during the sleep, so
            // only the last query within the debounce window reaches the engine.
            if (!immediate && debounceMillis > 0) sleeper.sleep(debounceMillis)
            val outcome = run(currentConnection, currentQuery, currentFilters, offset = 0)
            if (requestGeneration != generation) return@launch
            when (outcome) {
                is EpgSearchOutcome.Page -> {
                    stamp = outcome.stamp
                    _state.value = EpgSearchUiState.Results(
                        query = currentQuery,
                        filters = currentFilters,
                        items = outcome.items,
                        hasMore = outcome.hasMore,
                        total = outcome.total,
                        totalIsCapped = outcome.totalIsCapped,
                        loadingMore = false,
                        storedFromMillis = outcome.storedFromMillis,
                        storedToMillis = outcome.storedToMillis,
                    )
                }
                is EpgSearchOutcome.Unavailable -> {
                    stamp = null
                    _state.value = EpgSearchUiState.Unavailable(outcome.reason)
                }
            }
        }
    }

    private suspend fun run(
        connection: ConnectionId,
        query: String,
        filters: EpgSearchFilters,
        offset: Int,
    ): EpgSearchOutcome = try {
        engine.search(connection, query, filters, offset)
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        EpgSearchOutcome.Unavailable(EpgSearchUnavailable.FAILED)
    }

    private companion object {
        const val DEBOUNCE_MILLIS = 300L
    }
}

/**
 * The default sleeper uses coroutine `delay`, which suspends and ends early when its job is
 * cancelled.
 */
private val defaultSleeper: EpgSleeper = object : EpgSleeper {
    override suspend fun sleep(millis: Long) = delay(millis)
}

/*
 * Keeps each connection's programme guide current by serving the cached guide while it is fresh,
 * and otherwise downloading into a new generation that replaces the active one only on success.
 * sync takes a per-connection mutex, so only one sync runs per connection at a time. syncLocked
 * then checks freshness (expiry, programme count, coverage ahead), a failure backoff and source
 * resolution before any download starts. Parsed channels and programmes stream through
 * RepositorySink, which batches inserts into the pending generation. The shared failures map keeps
 * the last failed attempt per connection so that later calls can back off, and a success clears
 * it.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.CatalogLoadLogger
import com.melsazo.app.shared.catalog.NoOpCatalogLoadLogger
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class EpgSyncService(
    private val profiles: ConnectionRepository,
    private val sourceResolver: EpgSourceResolver,
    private val downloader: EpgDownloader,
    private val repository: EpgRepository,
    private val clock: EpgClock,
    private val policy: EpgSyncPolicy = EpgSyncPolicy(),
    private val logger: CatalogLoadLogger = NoOpCatalogLoadLogger,
) {
    /**
     * One Mutex per connection, created on first use and never removed. The map itself is a plain
     * mutable map, so every access goes through synchronized(locks).
     */
    private val locks = mutableMapOf<ConnectionId, Mutex>()
    /**
     * Holds the start time and error of the most recent failed sync per connection. recordFailure
     * writes it, the backoff check reads it, and a successful sync removes it. Every access is
     * synchronized on the map.
     */
    private val failures = mutableMapOf<ConnectionId, Pair<Long, EpgDownloadError>>()

    // Each field renders as ` name=value`; a null value renders as `none`.
    private fun log(event: String, vararg fields: Pair<String, Any?>) {
        logger.debug("epg " + event + fields.joinToString("") { " ${it.first}=${it.second ?: "none"}" })
    }

    /**
     * Integer division truncates, so 119,999 ms logs as 1 minute.
     */
    private fun minutes(durationMillis: Long): Long = durationMillis / 60_000L

    public suspend fun sync(
        connectionId: ConnectionId,
        forceRefresh: Boolean = false,
    ): EpgSyncResult {
        // getOrPut runs inside synchronized, so concurrent callers for the same connection get the
        // same Mutex, while different connections never wait on each other.
        val mutex = synchronized(locks) { locks.getOrPut(connectionId) { Mutex() } }
        // Calls are queued, not merged: a second call waits and then runs its own checks, which
        // usually end in sync_skipped if the first call succeeded.
        return mutex.withLock { syncLocked(connectionId, forceRefresh) }
    }

    private suspend fun syncLocked(connectionId: ConnectionId, forceRefresh: Boolean): EpgSyncResult {
        // This one timestamp is used as downloadedAtMillis, as the base for expiresAtMillis and as
        // the failure time, so ages are measured from the start of the sync rather than its end.
        val started = clock.nowMillis()
        val cache = repository.cacheInfo(connectionId)
        // Expiry must be strictly in the future and at least one programme must have been
        // accepted. A cache with zero programmes is treated as stale even before it expires.
        val timeFresh = cache != null && cache.expiresAtMillis > started &&
            cache.summary.acceptedProgrammes > 0
        // A manual refresh always re-downloads, so coverage is only checked otherwise.
        val coverageExhausted = !forceRefresh && cache != null && timeFresh &&
            coverageExhausted(connectionId, cache, started)
        val fresh = timeFresh && !coverageExhausted
        when {
            // cache != null is already implied by fresh, but it is repeated so the compiler
            // smart-casts cache for the lines below.
            !forceRefresh && cache != null && fresh -> {
                log("sync_skipped", "reason" to "fresh", "ageMin" to minutes(started - cache.downloadedAtMillis))
                return EpgSyncResult.FreshCache(cache)
            }
            else -> when {
                forceRefresh -> "manual"
                cache == null -> "no_cache"
                coverageExhausted -> "coverage_exhausted"
                else -> "expired"
            }
                .let { reason ->
                    if (!forceRefresh) {
                        val lastFailure = synchronized(failures) { failures[connectionId] }
                        if (lastFailure != null) {
                            val elapsed = started - lastFailure.first
                            // Only an elapsed time in [0, backoff) blocks the call. For example,
                            // with a 15-minute backoff and a failure at t=0, a call at t=10 min
                            // returns without touching the network and logs remainingMin=5. A
                            // negative elapsed time, such as after the clock moves backwards, lets
                            // the sync proceed.
                            if (elapsed in 0..<policy.failureBackoffMillis) {
                                log(
                                    "backoff",
                                    "reason" to reason,
                                    "error" to lastFailure.second,
                                    "remainingMin" to minutes(
                                        policy.failureBackoffMillis - (started - lastFailure.first),
                                    ),
                                    "keptGeneration" to (cache != null),
                                )
                                // The stored failure is not rewritten here, so repeated calls
                                // during backoff do not extend the window.
                                return if (cache != null) {
                                    EpgSyncResult.StaleAvailable(cache, lastFailure.second)
                                } else {
                                    EpgSyncResult.Failure(lastFailure.second)
                                }
                            }
                        }
                    }
                    // The source is resolved before beginGeneration, so no generation is opened
                    // when the source is missing or unresolved.
                    val resolution = sourceResolver.resolve(connectionId)
                    when (resolution) {
                        EpgSourceResolution.NotConfigured -> {
                            log("sync_skipped", "reason" to "not_configured")
                            return EpgSyncResult.NotConfigured
                        }

                        is EpgSourceResolution.Failure -> {
                            log("source_unresolved", "keptGeneration" to (cache != null))
                            return if (cache != null) {
                                EpgSyncResult.StaleAvailable(cache, EpgDownloadError.GENERIC)
                            } else {
                                EpgSyncResult.Failure(EpgDownloadError.GENERIC)
                            }
                        }

                        is EpgSourceResolution.Success -> Unit
                    }
                    log("sync_start", "reason" to reason, "ageMin" to cache?.let { minutes(started - it.downloadedAtMillis) })
                    // Measured separately from started, so durationMs covers only the download and
                    // insert phase.
                    val syncStarted = clock.nowMillis()
                    // The new generation is filled while the current cache stays in place. Only
                    // activateGeneration switches to the new one.
                    val generation = repository.beginGeneration(connectionId)
                    val sink = RepositorySink(
                        repository = repository,
                        connectionId = connectionId,
                        generation = generation,
                        batchSize = policy.insertBatchSize,
                    )
                    try {
                        // The downloader pushes items into the sink as it parses them, so full
                        // batches may already be inserted before a failure occurs. This is why
                        // every failure path discards the generation.
                        val downloaded = downloader.download(resolution.source, sink)
                        // A download that accepted no programmes counts as an empty source.
                        val finished = if (downloaded is EpgDownloadResult.Success &&
                            downloaded.summary.acceptedProgrammes == 0
                        ) {
                            EpgDownloadResult.Failure(EpgDownloadError.EMPTY)
                        } else {
                            downloaded
                        }
                        when (finished) {
                            is EpgDownloadResult.Success -> {
                                // The trailing partial batches must be written before activation,
                                // or they would be lost. For example, with batchSize 500 and 1,203
                                // programmes, two inserts happen during parsing and the remaining
                                // 203 are written here.
                                sink.flush()
                                val activated = repository.activateGeneration(
                                    connectionId = connectionId,
                                    generation = generation,
                                    downloadedAtMillis = started,
                                    expiresAtMillis = started + policy.freshForMillis,
                                    summary = finished.summary,
                                )
                                log(
                                    "sync_ok",
                                    "channels" to finished.summary.acceptedChannels,
                                    "programmes" to finished.summary.acceptedProgrammes,
                                    "skipped" to (finished.summary.skippedChannels + finished.summary.skippedProgrammes),
                                    "durationMs" to (clock.nowMillis() - syncStarted),
                                    "generation" to activated.generation,
                                )
                                // Clearing the entry means the next failure starts a fresh backoff
                                // window.
                                synchronized(failures) { failures.remove(connectionId) }
                                return EpgSyncResult.Updated(activated)
                            }

                            is EpgDownloadResult.Failure -> {
                                repository.discardGeneration(connectionId, generation)
                                recordFailure(connectionId, started, finished.error)
                                log(
                                    "sync_failed",
                                    "error" to finished.error,
                                    "kind" to finished.error.failureKind(),
                                    "durationMs" to (clock.nowMillis() - syncStarted),
                                    "keptGeneration" to (cache != null),
                                    "backoffMin" to minutes(policy.failureBackoffMillis),
                                )
                                return if (cache != null) {
                                    EpgSyncResult.StaleAvailable(cache, finished.error)
                                } else {
                                    EpgSyncResult.Failure(finished.error)
                                }
                            }
                        }
                    } catch (error: CancellationException) {
                        repository.discardGeneration(connectionId, generation)
                        log("sync_cancelled")
                        throw error
                    } catch (error: Exception) {
                        repository.discardGeneration(connectionId, generation)
                        // Only the exception class is logged, never its message.
                        log(
                            "sync_failed",
                            "error" to EpgDownloadError.GENERIC,
                            "kind" to "exception",
                            "exception" to (error::class.simpleName ?: "unknown"),
                            "durationMs" to (clock.nowMillis() - syncStarted),
                            "keptGeneration" to (cache != null),
                            "backoffMin" to minutes(policy.failureBackoffMillis),
                        )
                        recordFailure(connectionId, started, EpgDownloadError.GENERIC)
                        return if (cache != null) {
                            EpgSyncResult.StaleAvailable(cache, EpgDownloadError.GENERIC)
                        } else {
                            EpgSyncResult.Failure(EpgDownloadError.GENERIC)
                        }
                    }
                }
        }
    }

    /**
     * The stored time is the start of the failed attempt, so the backoff is counted from when that
     * attempt began.
     */
    private fun recordFailure(connectionId: ConnectionId, startedAtMillis: Long, error: EpgDownloadError) {
        synchronized(failures) { failures[connectionId] = startedAtMillis to error }
    }

    // True when a time-fresh guide no longer covers the minimum window ahead.
    private suspend fun coverageExhausted(
        connectionId: ConnectionId,
        cache: EpgCacheInfo,
        startedAtMillis: Long,
    ): Boolean {
        // Coverage is only queried once the download is at least coverageRetryMillis old. For
        // example, with a 1 h retry and 6 h minimum ahead, a guide downloaded 2 h ago whose last
        // programme ends at now+4 h counts as exhausted and is downloaded again even though it has
        // not expired.
        if (startedAtMillis - cache.downloadedAtMillis < policy.coverageRetryMillis) return false
        // A failed or null coverage query counts as not exhausted, so the time-fresh cache is
        // still served. Cancellation is rethrown.
        val coverage = try {
            repository.coverage(connectionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        } ?: return false
        val exhausted = coverage.maximumStopMillis < startedAtMillis + policy.minCoverageAheadMillis
        log(
            "coverage",
            "aheadMin" to minutes(coverage.maximumStopMillis - startedAtMillis),
            "exhausted" to exhausted,
        )
        return exhausted
    }

    // Groups download errors into the logged failure kind.
    private fun EpgDownloadError.failureKind(): String = when (this) {
        EpgDownloadError.TRANSPORT_LIMIT,
        EpgDownloadError.DECOMPRESSED_LIMIT,
        EpgDownloadError.LIMIT,
        -> "limit"

        EpgDownloadError.XML -> "parse"
        else -> "download"
    }

    /**
     * Buffers channels and programmes separately and inserts each list once it reaches batchSize.
     * The buffers are plain ArrayLists with no locking.
     */
    private class RepositorySink(
        private val repository: EpgRepository,
        private val connectionId: ConnectionId,
        private val generation: Long,
        private val batchSize: Int,
    ) : EpgParseSink {
        private val channels = ArrayList<EpgChannel>(batchSize)
        private val programmes = ArrayList<EpgProgramme>(batchSize)

        override suspend fun onChannel(channel: EpgChannel) {
            channels += channel
            if (channels.size >= batchSize) flushChannels()
        }

        override suspend fun onProgramme(programme: EpgProgramme) {
            programmes += programme
            if (programmes.size >= batchSize) flushProgrammes()
        }

        suspend fun flush() {
            flushChannels()
            flushProgrammes()
        }

        private suspend fun flushChannels() {
            if (channels.isEmpty()) return
            // toList hands the repository a separate copy, so clearing the buffer afterwards does
            // not empty the list that was passed in.
            repository.insertChannels(connectionId, generation, channels.toList())
            channels.clear()
        }

        private suspend fun flushProgrammes() {
            if (programmes.isEmpty()) return
            repository.insertProgrammes(connectionId, generation, programmes.toList())
            programmes.clear()
        }
    }
}

/*
 * Serialises all metadata enrichment state onto one actor coroutine, which drains an unlimited
 * command channel. Public readers such as local, localMany and request query the store directly,
 * while every mutating call posts a command. The actor debounces and prioritises a queue and runs
 * at most one background fetch job at a time. That job writes the store and reports back with
 * Done. A generation counter, bumped on connection switches and on forgetting the in-flight
 * connection, lets late results be discarded, and explicit callers either join the running fetch
 * or hold off background work while they fetch themselves.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesDetailsSource
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsSource
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * All mutable fields below are read and written only on the actor coroutine, through handle,
 * startNext and onDone, so no locking is used.
 */
class MediaMetadataEnrichmentCoordinator(
    private val store: MediaMetadataStore,
    internal val movies: VodMovieDetailsSource,
    internal val series: SeriesDetailsSource,
    private val profiles: suspend (ConnectionId) -> ConnectionProfile?,
    private val nowMillis: () -> Long,
    private val scope: CoroutineScope,
    private val config: MetadataEnrichmentConfig = MetadataEnrichmentConfig(),
    private val diagnostics: MetadataEnrichmentDiagnostics = MetadataEnrichmentDiagnostics.None,
) : ConnectionPreferencesCleanup {
    /**
     * A queued fetch: readyAt is enqueue time plus config.debounceMillis, and seq breaks rank
     * ties; a duplicate enqueue may raise intent in place without changing readyAt or seq.
     */
    internal class Pending(
        val key: MediaMetadataKey,
        var intent: EnrichmentIntent,
        val title: String,
        val readyAt: Long,
        val seq: Long,
    )

    /**
     * The single running background fetch; id lets Done and Aborted from an older job be ignored,
     * and shared is completed with the raw response, or null on abort, for joined explicit
     * callers.
     */
    private class InFlight(
        val id: Long,
        val key: MediaMetadataKey,
        val generation: Int,
        val job: Job,
        val shared: CompletableDeferred<Any?>,
    )

    /**
     * A Completed outcome with a null local means the generation check failed and nothing was
     * stored; incomplete marks a stored value that config.isSufficient rejects.
     */
    internal class FetchResult(
        val outcome: EnrichmentOutcome,
        val local: LocalMetadata?,
        val raw: Any?,
        val incomplete: Boolean = false,
    )

    /**
     * DROP_OLDEST with a buffer of 64 means tryEmit never suspends or fails, so slow collectors
     * lose the oldest updates instead of blocking the actor.
     */
    internal val _updates = MutableSharedFlow<MetadataUpdate>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Commands the channel drops undelivered, for example those still buffered when close cancels
     * it, get their replies completed so awaiting callers do not hang: ExplicitStart falls back to
     * fetching alone, Validate reports a changed generation, and Snapshot's await throws.
     */
    private val commands = Channel<Cmd>(Channel.UNLIMITED) { cmd ->
        when (cmd) {
            is Cmd.ExplicitStart -> cmd.reply.complete(null)
            is Cmd.Forget -> cmd.ack.complete(Unit)
            is Cmd.Validate -> cmd.reply.complete(false)
            is Cmd.Snapshot -> cmd.reply.cancel()
            else -> Unit
        }
    }
    /**
     * Unordered; startNext scans it for the best ready entry.
     */
    private val queue = mutableListOf<Pending>()
    /**
     * Counts explicit callers per key that are fetching on their own; while any entry exists,
     * nextWait starts no background fetch for any key.
     */
    private val explicitKeys = mutableMapOf<MediaMetadataKey, Int>()
    /**
     * Per-key time before which a new enqueue is suppressed, set after Unavailable or Failed
     * outcomes.
     */
    private val retryAfter = mutableMapOf<MediaMetadataKey, Long>()
    /**
     * Keys whose last fetch stored Incomplete metadata; process then treats an Incomplete cache
     * entry as a hit instead of fetching again.
     */
    private val attemptedIncomplete = mutableSetOf<MediaMetadataKey>()
    private var activeConnection: ConnectionId? = null
    private var generation = 0
    private var nextSeq = 0L
    private var inFlight: InFlight? = null
    private var paused = false
    private var consecutiveFailures = 0
    private var backoffUntil = 0L
    // Completing shared releases explicit callers joined to the running fetch once the actor ends.
    private val actor = scope.launch { try { loop() } finally { inFlight?.let { it.job.cancel(); it.shared.complete(null) } } }

    val updates: SharedFlow<MetadataUpdate> = _updates.asSharedFlow()

    /**
     * Emits the current local state first, then relays matching updates until the collector
     * cancels, because the inner collect never completes; a null intent only observes and triggers
     * no fetch.
     */
    fun observe(key: MediaMetadataKey, intent: EnrichmentIntent? = EnrichmentIntent.Focus, fallbackTitle: String = ""): Flow<LocalMetadata> = channelFlow {
        send(local(key))
        launch {
            _updates.collect { update -> if (update.local.key == key) send(update.local) }
        }
        if (intent != null) enqueue(key, intent, fallbackTitle)
    }

    /**
     * Reads the store outside the actor; a store error is recorded and reported as Missing.
     */
    suspend fun local(key: MediaMetadataKey): LocalMetadata = evaluate(key, safeGet(key))

    /**
     * One batch read for all keys; if it throws, every key evaluates as Missing, as does any key
     * absent from the returned map.
     */
    suspend fun localMany(keys: Collection<MediaMetadataKey>): Map<MediaMetadataKey, LocalMetadata> {
        val cached = try {
            store.getMany(keys)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            diagnostics.record(MetadataEnrichmentEvent.CacheError)
            emptyMap()
        }
        return keys.associateWith { key -> evaluate(key, cached[key]) }
    }

    /**
     * Incomplete and Missing both record CacheMiss, and anything not Fresh, including Incomplete,
     * is queued for a fetch.
     */
    suspend fun request(key: MediaMetadataKey, intent: EnrichmentIntent = EnrichmentIntent.Focus, fallbackTitle: String = ""): LocalMetadata {
        val local = local(key)
        diagnostics.record(when (local.freshness) { MetadataFreshness.Fresh -> MetadataEnrichmentEvent.CacheHit; MetadataFreshness.Stale -> MetadataEnrichmentEvent.CacheStale; else -> MetadataEnrichmentEvent.CacheMiss })
        if (local.freshness != MetadataFreshness.Fresh) enqueue(key, intent, fallbackTitle)
        return local
    }

    /**
     * Fire-and-forget: on an unlimited channel trySend fails only after close, and the request is
     * then dropped.
     */
    fun enqueue(key: MediaMetadataKey, intent: EnrichmentIntent = EnrichmentIntent.Focus, fallbackTitle: String = "") {
        commands.trySend(Cmd.Enqueue(key, intent, fallbackTitle))
    }

    fun cancel(key: MediaMetadataKey) { commands.trySend(Cmd.Cancel(key)) }
    fun cancelQueued(intent: EnrichmentIntent? = null) { commands.trySend(Cmd.CancelQueued(intent)) }
    fun pause() { commands.trySend(Cmd.Pause(true)) }
    fun resume() { commands.trySend(Cmd.Pause(false)) }
    fun switchConnection(connectionId: ConnectionId?) { commands.trySend(Cmd.Switch(connectionId)) }

    /**
     * Returns once the actor has purged the connection's state and joined its cancelled fetch;
     * after close it returns at once.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) {
        val ack = CompletableDeferred<Unit>()
        if (commands.trySend(Cmd.Forget(connectionId, ack)).isSuccess) ack.await()
    }

    /**
     * Returns null after close; if close cancels the pending command, the await throws instead.
     */
    suspend fun snapshot(): EnrichmentSnapshot? {
        val reply = CompletableDeferred<EnrichmentSnapshot>()
        return if (commands.trySend(Cmd.Snapshot(reply)).isSuccess) reply.await() else null
    }

    fun close() {
        // Ending the actor cancels the running fetch and releases joined explicit callers.
        commands.cancel()
        actor.cancel()
    }

    /**
     * The first pass may join a running fetch for the same key; if adopt rejects the shared value
     * (null after an abort, for example), the second pass registers the key in explicitKeys and
     * the caller runs fetch itself. ExplicitEnd always follows a registration, releasing the count
     * and, on success, clearing retry state.
     */
    suspend fun <R : Any?> explicit(
        key: MediaMetadataKey,
        adopt: (Any?) -> R?,
        isSuccess: (R) -> Boolean,
        fetch: suspend () -> R,
    ): R {
        var allowJoin = true
        while (true) {
            val reply = CompletableDeferred<CompletableDeferred<Any?>?>()
            // After close there is no actor to coordinate with, so the caller fetches with no
            // bookkeeping.
            if (!commands.trySend(Cmd.ExplicitStart(key, allowJoin, reply)).isSuccess) return fetch()
            // The reply is awaited without cancellation because a null reply means the key is
            // already registered; reaching the try/finally below is what guarantees the matching
            // ExplicitEnd.
            val shared = withContext(NonCancellable) { reply.await() } ?: break
            adopt(shared.await())?.let { return it }
            allowJoin = false
        }
        var success = false
        try {
            // A caller cancelled while registering stops here, and the finally still releases the
            // count.
            currentCoroutineContext().ensureActive()
            val result = fetch()
            success = isSuccess(result)
            return result
        } finally {
            commands.trySend(Cmd.ExplicitEnd(key, success))
        }
    }

    /**
     * nextWait returns 0 to start a fetch now, null to wait only for commands, or a positive delay
     * used as a select timeout; a timeout yields null and the loop re-evaluates.
     */
    private suspend fun loop() {
        while (true) {
            val waitMillis = nextWait()
            val command = if (waitMillis == 0L) {
                startNext()
                continue
            } else {
                select<Cmd?> {
                    // A closed channel maps to CLOSED so the loop can return.
                    commands.onReceiveCatching { it.getOrNull() ?: CLOSED }
                    if (waitMillis != null) onTimeout(waitMillis) { null }
                }
            } ?: continue
            // Compared by identity, so a genuine Pause(false) command is never mistaken for
            // closure.
            if (command === CLOSED) return
            // Any non-cancellation failure in one command is swallowed so later commands are still
            // handled.
            try { handle(command) } catch (error: CancellationException) { throw error } catch (_: Exception) { /* keep the actor running */ }
        }
    }

    /**
     * Waits for both the earliest readyAt and the backoff; for example backoffUntil 1000, earliest
     * readyAt 800 and now 900 give 100 ms, and past times clamp to 0.
     */
    private fun nextWait(): Long? {
        if (paused || inFlight != null || explicitKeys.isNotEmpty() || queue.isEmpty()) return null
        val now = nowMillis()
        val readyAt = queue.minOf { it.readyAt }
        return (maxOf(backoffUntil, readyAt) - now).coerceAtLeast(0L)
    }

    private fun startNext() {
        val now = nowMillis()
        // Highest intent rank wins among ready entries, and on equal rank the larger seq, meaning
        // the most recently enqueued, wins.
        val next = queue.filter { it.readyAt <= now }.maxWithOrNull(compareBy<Pending> { it.intent.rank }.thenBy { it.seq }) ?: return
        queue.remove(next)
        val id = nextSeq++
        val generationAtStart = generation
        val priorFailure = next.key in attemptedIncomplete
        // Started lazily so the job runs only after InFlight and the completion handler are in
        // place.
        val job = scope.launch(start = CoroutineStart.LAZY) { commands.trySend(Cmd.Done(id, process(next, generationAtStart, priorFailure))) }
        inFlight = InFlight(id, next.key, generationAtStart, job, CompletableDeferred())
        // A cancelled or failed job sends Aborted so the in-flight slot is freed; after a normal
        // finish, Done arrives first and clears it.
        job.invokeOnCompletion { if (it != null) commands.trySend(Cmd.Aborted(id)) }
        job.start()
    }

    private suspend fun handle(cmd: Cmd) {
        when (cmd) {
            is Cmd.Enqueue -> onEnqueue(cmd)
            is Cmd.Cancel -> if (queue.removeAll { it.key == cmd.key }) diagnostics.record(MetadataEnrichmentEvent.Cancelled)
            is Cmd.CancelQueued -> if (queue.removeAll { cmd.intent == null || it.intent == cmd.intent }) diagnostics.record(MetadataEnrichmentEvent.Cancelled)
            is Cmd.Pause -> paused = cmd.paused
            is Cmd.Switch -> switchTo(cmd.connectionId)
            is Cmd.Forget -> {
                // Only this connection's state is dropped; activeConnection is unchanged.
                queue.removeAll { it.key.connectionId == cmd.connectionId }
                retryAfter.keys.removeAll { it.connectionId == cmd.connectionId }
                attemptedIncomplete.removeAll { it.connectionId == cmd.connectionId }
                // The generation is bumped only when the running fetch belongs to this connection,
                // and joining it means the ack is sent only after that job has finished.
                inFlight?.let { if (it.key.connectionId == cmd.connectionId) { generation++; it.job.cancel(); it.job.join(); diagnostics.record(MetadataEnrichmentEvent.Cancelled) } }
                cmd.ack.complete(Unit)
            }
            is Cmd.ExplicitStart -> {
                // An explicit fetch for another connection switches to it, clearing the old
                // connection's queue and cancelling its fetch.
                if (activeConnection == null || cmd.key.connectionId != activeConnection) switchTo(cmd.key.connectionId)
                val flight = inFlight
                // Joining needs a running fetch for the same key in the current generation, so a
                // job already cancelled by a switch is not joined.
                if (cmd.allowJoin && flight != null && flight.key == cmd.key && flight.generation == generation) {
                    diagnostics.record(MetadataEnrichmentEvent.Deduplicated)
                    cmd.reply.complete(flight.shared)
                } else {
                    diagnostics.record(MetadataEnrichmentEvent.ExplicitPriority)
                    // A count rather than a flag, so concurrent explicit callers for one key each
                    // release only their own share.
                    explicitKeys[cmd.key] = (explicitKeys[cmd.key] ?: 0) + 1
                    queue.removeAll { it.key == cmd.key }
                    cmd.reply.complete(null)
                }
            }
            is Cmd.ExplicitEnd -> {
                // Defaulting to 1 makes an unmatched end remove the key instead of going negative.
                val remaining = (explicitKeys[cmd.key] ?: 1) - 1
                if (remaining <= 0) explicitKeys.remove(cmd.key) else explicitKeys[cmd.key] = remaining
                if (cmd.success) {
                    retryAfter.remove(cmd.key)
                    attemptedIncomplete.remove(cmd.key)
                    val generationAtStart = generation
                    // The store is read off the actor; Emit then re-checks the captured generation
                    // so a switch in between drops the update.
                    scope.launch {
                        val local = local(cmd.key)
                        if (local.metadata != null) commands.trySend(Cmd.Emit(generationAtStart, MetadataUpdate(local, EnrichmentOutcome.Completed)))
                    }
                }
            }
            is Cmd.Validate -> cmd.reply.complete(cmd.generation == generation)
            is Cmd.Done -> onDone(cmd)
            is Cmd.Aborted -> inFlight?.let { if (it.id == cmd.id) { inFlight = null; it.shared.complete(null) } }
            is Cmd.Emit -> if (cmd.generation == generation) _updates.tryEmit(cmd.update)
            is Cmd.Snapshot -> cmd.reply.complete(EnrichmentSnapshot(
                activeConnection = activeConnection,
                queued = queue.map { it.key },
                inFlight = inFlight?.key,
                explicitInFlight = explicitKeys.values.sum(),
                paused = paused,
                consecutiveFailures = consecutiveFailures,
                backoffUntilMillis = backoffUntil,
            ))
        }
    }

    /**
     * Checks run in order: switch connection, skip if in flight or explicitly held, suppress
     * during retryAfter, merge with a queued duplicate, then append. A new Focus request replaces
     * any queued Focus entries, so at most one Focus entry is ever queued.
     */
    private fun onEnqueue(cmd: Cmd.Enqueue) {
        if (activeConnection == null || cmd.key.connectionId != activeConnection) switchTo(cmd.key.connectionId)
        val now = nowMillis()
        inFlight?.let { if (it.key == cmd.key) { diagnostics.record(MetadataEnrichmentEvent.Deduplicated); return } }
        if (cmd.key in explicitKeys) { diagnostics.record(MetadataEnrichmentEvent.Deduplicated); return }
        // An expired retry entry is removed so the key can be queued again.
        retryAfter[cmd.key]?.let { if (now < it) { diagnostics.record(MetadataEnrichmentEvent.Suppressed); return } else retryAfter.remove(cmd.key) }
        queue.firstOrNull { it.key == cmd.key }?.let {
            if (cmd.intent.rank > it.intent.rank) it.intent = cmd.intent
            diagnostics.record(MetadataEnrichmentEvent.Deduplicated)
            return
        }
        if (cmd.intent == EnrichmentIntent.Focus && queue.removeAll { it.intent == EnrichmentIntent.Focus }) diagnostics.record(MetadataEnrichmentEvent.Cancelled)
        queue += Pending(cmd.key, cmd.intent, cmd.title, now + config.debounceMillis, nextSeq++)
        diagnostics.record(MetadataEnrichmentEvent.Enqueued)
        // Trims the lowest rank, oldest seq first, which may be the entry just added; for example
        // with capacity 2 and three equal-rank entries of seq 4, 5 and 6, seq 4 is dropped, and a
        // capacity below 1 is treated as 1.
        while (queue.size > config.queueCapacity.coerceAtLeast(1)) {
            queue.minWith(compareBy<Pending> { it.intent.rank }.thenBy { it.seq }).let { queue.remove(it); diagnostics.record(MetadataEnrichmentEvent.Dropped) }
        }
    }

    /**
     * A cancelled fetch keeps its inFlight slot until its Done or Aborted arrives; the bumped
     * generation makes onDone discard its result.
     */
    private fun switchTo(connectionId: ConnectionId?) {
        if (connectionId == activeConnection) return
        activeConnection = connectionId
        generation++
        if (queue.isNotEmpty()) { queue.clear(); diagnostics.record(MetadataEnrichmentEvent.Cancelled) }
        inFlight?.let { it.job.cancel(); diagnostics.record(MetadataEnrichmentEvent.Cancelled) }
        consecutiveFailures = 0
        backoffUntil = 0L
        retryAfter.clear()
        attemptedIncomplete.clear()
    }

    private fun onDone(cmd: Cmd.Done) {
        val result = cmd.result
        val flight = inFlight ?: return
        if (flight.id != cmd.id) return
        inFlight = null
        // Joined explicit callers get the raw response even when the result is discarded below.
        flight.shared.complete(result.raw)
        val key = flight.key
        // A null local with Completed is the marker process returns when the generation check
        // failed.
        if (flight.generation != generation || (result.local == null && result.outcome == EnrichmentOutcome.Completed)) {
            diagnostics.record(MetadataEnrichmentEvent.Discarded)
            return
        }
        val now = nowMillis()
        when (result.outcome) {
            // A hit leaves failure counters untouched but still emits the cached state below.
            EnrichmentOutcome.Hit -> Unit
            EnrichmentOutcome.Completed -> {
                consecutiveFailures = 0
                backoffUntil = 0L
                retryAfter.remove(key)
                // Remember incomplete results so a later pass treats the cached value as a hit.
                if (result.incomplete) attemptedIncomplete += key
                diagnostics.record(MetadataEnrichmentEvent.Completed)
            }
            EnrichmentOutcome.Unavailable -> {
                // Unavailable suppresses only this key and leaves consecutiveFailures and the
                // global backoff alone.
                retryAfter[key] = now + config.unavailableRetryMillis
                diagnostics.record(MetadataEnrichmentEvent.Unavailable)
            }
            EnrichmentOutcome.Failed -> {
                consecutiveFailures += 1
                // The backoff blocks every queued fetch through nextWait, not just this key, until
                // another Completed result or a connection switch resets it.
                backoffUntil = now + config.backoffFor(consecutiveFailures)
                retryAfter[key] = now + config.failureRetryMillis
                diagnostics.record(MetadataEnrichmentEvent.Failed)
                diagnostics.record(MetadataEnrichmentEvent.Backoff)
            }
        }
        // Unavailable and Failed outcomes also emit, carrying the previously cached state.
        result.local?.let { _updates.tryEmit(MetadataUpdate(it, result.outcome)) }
    }

    /**
     * Runs on its own job, not on the actor, and talks back only through the command channel;
     * hasPriorFailure is whether the key was in attemptedIncomplete at start.
     */
    private suspend fun process(item: Pending, startedGeneration: Int, hasPriorFailure: Boolean): FetchResult {
        val key = item.key
        val cached = safeGet(key)
        val local = evaluate(key, cached)
        if (
            local.freshness == MetadataFreshness.Fresh ||
            (local.freshness == MetadataFreshness.Incomplete && hasPriorFailure)
        ) {
            diagnostics.record(MetadataEnrichmentEvent.CacheHit)
            return FetchResult(EnrichmentOutcome.Hit, local, null)
        }
        if (local.freshness == MetadataFreshness.Stale) diagnostics.record(MetadataEnrichmentEvent.CacheStale)
        // A missing profile or a profile lookup error ends the fetch as Unavailable.
        val profile = try { profiles(key.connectionId) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
            ?: return FetchResult(EnrichmentOutcome.Unavailable, local, null)
        // A timeout or exception leaves raw null, which falls to the Failed branch below.
        val raw = try {
            withTimeoutOrNull(config.requestTimeoutMillis) {
                fetchRaw(key, profile, item)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { null }
        val mapped = when (raw) {
            is VodMovieDetailsResult.Success -> raw.details.toCachedMetadata(key.connectionId, nowMillis()) to emptyList()
            is SeriesDetailsResult.Success -> raw.details.toCachedMetadata(key.connectionId, nowMillis())
            VodMovieDetailsResult.Unavailable, SeriesDetailsResult.Unavailable -> return FetchResult(EnrichmentOutcome.Unavailable, local, raw)
            else -> return FetchResult(EnrichmentOutcome.Failed, local, raw)
        }
        val generationGate = CompletableDeferred<Boolean>()
        // A failed trySend means the channel has closed, which is treated like a changed
        // generation.
        if (!commands.trySend(Cmd.Validate(startedGeneration, generationGate)).isSuccess || !generationGate.await()) {
            // The generation changed while fetching; the result is not stored.
            return FetchResult(EnrichmentOutcome.Completed, null, raw)
        }
        try {
            store.put(mapped.first, mapped.second)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed write still reports the fetched result.
            diagnostics.record(MetadataEnrichmentEvent.CacheError)
        }
        // The emitted state is the prior cached value merged with the new one, and its freshness
        // decides whether the key is marked incomplete.
        val merged = evaluate(key, mergeMetadata(cached, mapped.first))
        return FetchResult(EnrichmentOutcome.Completed, merged, raw, incomplete = merged.freshness == MetadataFreshness.Incomplete)
    }

    private suspend fun safeGet(key: MediaMetadataKey): CachedMediaMetadata? = try {
        store.get(key)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        diagnostics.record(MetadataEnrichmentEvent.CacheError)
        null
    }

    /** Classifies cached metadata as missing, stale, incomplete or fresh. */
    private fun evaluate(key: MediaMetadataKey, metadata: CachedMediaMetadata?): LocalMetadata = LocalMetadata(
        key = key,
        metadata = metadata,
        freshness = when {
            // Staleness is tested before sufficiency, so old metadata reports Stale even when it
            // is also insufficient.
            metadata == null -> MetadataFreshness.Missing
            MediaMetadataPolicy.isStale(metadata.updatedAtMillis, nowMillis()) -> MetadataFreshness.Stale
            !config.isSufficient(metadata) -> MetadataFreshness.Incomplete
            else -> MetadataFreshness.Fresh
        },
    )

    /**
     * A private instance used only as an identity marker for a closed channel.
     */
    companion object { internal val CLOSED: Cmd = Cmd.Pause(false) }
    /**
     * Every command is handled on the actor; commands carrying a CompletableDeferred are request
     * and reply calls awaited by the sender.
     */
    internal sealed interface Cmd {
        data class Enqueue(val key: MediaMetadataKey, val intent: EnrichmentIntent, val title: String) : Cmd
        data class Cancel(val key: MediaMetadataKey) : Cmd
        data class CancelQueued(val intent: EnrichmentIntent?) : Cmd
        data class Pause(val paused: Boolean) : Cmd
        data class Switch(val connectionId: ConnectionId?) : Cmd
        data class Forget(val connectionId: ConnectionId, val ack: CompletableDeferred<Unit>) : Cmd
        data class ExplicitStart(val key: MediaMetadataKey, val allowJoin: Boolean, val reply: CompletableDeferred<CompletableDeferred<Any?>?>) : Cmd
        data class ExplicitEnd(val key: MediaMetadataKey, val success: Boolean) : Cmd
        data class Validate(val generation: Int, val reply: CompletableDeferred<Boolean>) : Cmd
        data class Done(val id: Long, val result: FetchResult) : Cmd
        data class Aborted(val id: Long) : Cmd
        data class Emit(val generation: Int, val update: MetadataUpdate) : Cmd
        data class Snapshot(val reply: CompletableDeferred<EnrichmentSnapshot>) : Cmd
    }
}

/*
 * Gates live, movie and series catalogs and single-item playback behind parental control, using
 * one map of per-catalog masters held in a state flow and replaced only by compare-and-set loops.
 * A caller first registers a Request through begin or beginIfMissing; live, movies or series then
 * pass it to project, which reads the settings, builds each item's category membership, authorizes
 * every item and publishes a loaded Master only while that Request still owns its catalog entry
 * and the session is unchanged. The queries hasMaster, canPresent, decisions and permit read those
 * masters and the unrestricted session. A session change or a replaced entry makes any earlier
 * work stale, and stale work hides content.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.catalog.live.LiveCatalog
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import com.melsazo.app.shared.catalog.series.SeriesCatalog
import com.melsazo.app.shared.catalog.vod.VodCatalog
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/** Catalog and playback gate for parental control. */
class ParentalCatalogAccess(val control: ParentalControl) {
    /**
     * Each catalog maps to its latest Master, and every write swaps in a whole new map, so
     * compareAndSet and the `!==` checks elsewhere can detect any change by reference.
     */
    private val masters = MutableStateFlow<Map<CategoryCatalog, Master>>(emptyMap())
    /**
     * Holds the session in which the settings were last seen as Disabled or Unconfigured; while it
     * equals the current session, canPresent and permit skip the per-item master checks.
     */
    private val unrestricted = MutableStateFlow<ParentalControl.Session?>(null)

    /** A new value whenever any master is replaced. */
    val catalogVersion: Any
        get() = masters.value

    /** Emits whenever the parental session or any master changes. */
    val changes: Flow<Unit> = control.changes.combine(masters) { _, _ -> }

    /**
     * Always installs an unloaded Master for the new request, replacing any existing entry, and
     * retries when another writer changed the map between the read and the compareAndSet.
     */
    fun begin(catalog: CategoryCatalog): Request {
        val session = control.changes.value
        val request = Request(session, catalog)
        while (true) {
            val current = masters.value
            if (masters.compareAndSet(current, current + (catalog to Master(request)))) {
                // The job cancelled belongs to the entry this successful swap actually replaced,
                // not one from a failed attempt.
                current[catalog]?.request?.backgroundJob?.cancel()
                return request
            }
        }
    }

    /**
     * Starts a request for [catalog] on the current open session of [id], unless a request of the same
     * session generation already exists for that connection. Returns null when nothing was started.
     */
    fun beginIfMissing(
        id: ConnectionId,
        catalog: CategoryCatalog,
        backgroundJob: Job? = null,
    ): Request? {
        val session = control.changes.value
        // Nothing starts for a different connection or for a closed session.
        if (session.connectionId != id || session.closed) return null
        val request = Request(session, catalog, backgroundJob)
        // If the session changes while retrying, the loop exits and returns null, so no request is
        // registered against a stale session.
        while (control.changes.value == session) {
            val current = masters.value
            val ownerSession = current[catalog]?.request?.session
            // An existing entry blocks the start whether it is loaded or not, as long as its
            // generation and connection match; full session equality is not required here.
            if (ownerSession != null && ownerSession.generation == session.generation &&
                ownerSession.connectionId == id
            ) return null
            if (masters.compareAndSet(current, current + (catalog to Master(request)))) return request
        }
        return null
    }

    /**
     * Removes the request's placeholder once its background work ends without loading; an entry
     * that is loaded or owned by another request is left alone.
     */
    fun finishBackground(request: Request) {
        while (true) {
            val current = masters.value
            if (current[request.catalog]?.request !== request || current[request.catalog]?.loaded == true) return
            if (masters.compareAndSet(current, current - request.catalog)) return
        }
    }

    /** Drops every master that belongs to the connection [id]. */
    fun invalidateMasters(id: ConnectionId) {
        while (true) {
            val current = masters.value
            // Keeps only the entries whose request session belongs to a different connection.
            val removed = current.filterNotTo(mutableMapOf()) { it.value.request.session.connectionId == id }
            if (masters.compareAndSet(current, removed)) return
        }
    }

    /**
     * A request is current only while the session is unchanged and its catalog entry holds this
     * exact Request instance.
     */
    internal fun current(request: Request): Boolean =
        control.changes.value == request.session && masters.value[request.catalog]?.request === request

    /**
     * Returns a master only when it is loaded and both the current session and the master's
     * request session belong to connectionId with the same generation.
     */
    private fun master(connectionId: ConnectionId, catalog: CategoryCatalog): Master? {
        val session = control.changes.value
        val state = masters.value[catalog]
        return state?.takeIf {
            it.loaded && session.connectionId == connectionId && it.request.session.connectionId == connectionId &&
                it.request.session.generation == session.generation
        }
    }

    fun hasMaster(id: ConnectionId, catalog: CategoryCatalog): Boolean =
        master(id, catalog) != null

    fun canPresent(id: ConnectionId, ref: ParentalContentRef): Boolean {
        val session = control.changes.value
        if (session.connectionId != id || ref.id.isBlank()) return false
        // When this session was marked unrestricted, no master is needed.
        if (unrestricted.value == session) return true
        val current = master(id, ref.catalog) ?: return false
        // master() matches by generation only, so full session equality is checked again before
        // trusting the allowed set.
        return current.request.session == session && ref.id in current.allowed
    }

    /**
     * Snapshots the session and the masters before the suspending calls; if either changes for any
     * requested catalog during authorize, every ref gets SecurityUnavailable instead of a possibly
     * stale decision.
     */
    suspend fun decisions(id: ConnectionId, refs: List<ParentalContentRef>): List<ParentalDecision> {
        val session = control.changes.value
        val beforeMasters = masters.value
        val beforeState = control.settings(id)
        val metadata = refs.map { ref ->
            val categoryIds = master(id, ref.catalog)?.membership?.get(ref.id)
            // While Enabled and the item has no known membership, the second argument is null;
            // otherwise the ref id is passed.
            val sourceCategoryId = if (beforeState.status == ParentalStatus.Enabled && categoryIds == null) {
                null
            } else {
                ref.id
            }
            ParentalTarget.Content(ref.catalog, sourceCategoryId, categoryIds)
        }
        // Unavailable returns before authorize is called.
        if (beforeState.status == ParentalStatus.Unavailable) {
            return refs.map { ParentalDecision.SecurityUnavailable }
        }
        val decisions = control.authorize(id, metadata)
        val afterMasters = masters.value
        if (control.changes.value != session ||
            (afterMasters !== beforeMasters && refs.any {
                afterMasters[it.catalog] !== beforeMasters[it.catalog]
            })
        ) {
            return refs.map { ParentalDecision.SecurityUnavailable }
        }
        // The status dates from before authorize, and Unavailable has already returned, so this
        // marks the session unrestricted only for Disabled or Unconfigured.
        if (beforeState.status != ParentalStatus.Enabled) unrestricted.value = session
        return decisions
    }

    /**
     * Returns null unless the item is Allowed; otherwise it returns a check to run before
     * playback, which holds while the session is the same and the catalog's master is the same
     * instance read before the decision, or the session is unrestricted.
     */
    suspend fun permit(id: ConnectionId, ref: ParentalContentRef): (() -> Boolean)? {
        val session = control.changes.value
        val beforeMaster = masters.value[ref.catalog]
        if (decisions(id, listOf(ref)).single() != ParentalDecision.Allowed) return null
        return { session.connectionId == id && control.changes.value == session &&
                (unrestricted.value == session || masters.value[ref.catalog] === beforeMaster) }
    }

    /**
     * Filters [raw] on [Dispatchers.Default] and publishes the master only while [request] is still current.
     * Returns [raw] unchanged when parental control imposes no restriction.
     */
    suspend fun live(
        id: ConnectionId,
        raw: LiveCatalog,
        request: Request = begin(CategoryCatalog.Live),
    ): LiveCatalog = withContext(Dispatchers.Default) {
        // A null result means no restriction applies, so raw is returned by identity.
        val contentCategories = project(
            id, request, raw.channels, true,
            { it.id.value },
            { it.categoryId.value },
            { it.additionalCategoryIds },
            { membership ->
                // Channels sharing a playback share their category membership.
                val byPlayback = HashMap<LivePlaybackReference, Set<String>>()
                // Example: channels A in {x} and B in {y} that share one playback both end up with
                // {x, y}; getValue cannot fail because project put every channel id into the
                // membership.
                for (channel in raw.channels) {
                    val existing = byPlayback[channel.playback]
                    val categories = membership.getValue(channel.id.value)
                    byPlayback[channel.playback] =
                        if (existing != null && existing != categories) existing + categories else categories
                }
                for (channel in raw.channels) {
                    membership[channel.id.value] = byPlayback.getValue(channel.playback)
                }
            },
        ) ?: return@withContext raw
        // distinctBy keeps the first channel for each id.
        val channels = raw.channels.filter { it.id.value in contentCategories }.distinctBy { it.id }
        raw.copy(channels = channels)
    }

    suspend fun movies(
        id: ConnectionId,
        raw: VodCatalog,
        request: Request = begin(CategoryCatalog.Movies),
    ): VodCatalog = withContext(Dispatchers.Default) {
        // A truncated catalog can't give the full membership, so it hides everything while parental control is enabled.
        val complete = !raw.isTruncated
        val contentCategories = project(
            id, request, raw.movies, complete,
            { it.id.value },
            { it.categoryId.value },
            { it.additionalCategoryIds },
            { membership ->
                for ((category, indexes) in raw.categoryIndexes) {
                    // categoryIndexes points into raw.movies, and each indexed movie gains that
                    // category in its membership.
                    indexes.forEach { index -> membership.include(raw.movies[index].id.value, category.value) }
                }
            },
        ) ?: return@withContext raw
        val movies = raw.movies.filter { it.id.value in contentCategories }.distinctBy { it.id }
        // Filtering shifted positions, so the indexes are rebuilt from each kept movie's primary
        // categoryId.
        val indexes = movies.indices.groupBy { movies[it].categoryId }
            .mapValues { (_, value) -> value.toIntArray() }
        raw.copy(movies = movies, categoryIndexes = indexes)
    }

    suspend fun series(
        id: ConnectionId,
        raw: SeriesCatalog,
        request: Request = begin(CategoryCatalog.Series),
    ): SeriesCatalog = withContext(Dispatchers.Default) {
        val complete = !raw.isTruncated
        val contentCategories = project(
            id, request, raw.series, complete,
            { it.id.value },
            { it.categoryId.value },
            { it.additionalCategoryIds },
            { membership ->
                for ((category, indexes) in raw.categoryIndexes) {
                    indexes.forEach { index -> membership.include(raw.series[index].id.value, category.value) }
                }
            },
        ) ?: return@withContext raw
        val series = raw.series.filter { it.id.value in contentCategories }
        val indexes = series.indices.groupBy { series[it].categoryId }
            .mapValues { (_, value) -> value.toIntArray() }
        raw.copy(series = series, categoryIndexes = indexes)
    }

    /** Adds [categoryId] to the membership of [id]. */
    private fun MutableMap<String, Set<String>>.include(id: String, categoryId: String) {
        // getValue throws for an unknown id; callers pass only ids of items already in the
        // membership.
        val categories = this.getValue(id)
        if (categoryId !in categories) this[id] = categories + categoryId
    }

    /** Null means this regular catalog has no parental work and can be returned by identity. */
    private suspend fun <T> project(
        connectionId: ConnectionId,
        request: Request,
        items: List<T>,
        isComplete: Boolean,
        originalId: (T) -> String,
        categoryId: (T) -> String,
        additionalCategoryIds: (T) -> Set<String>,
        installTypedOverlap: (MutableMap<String, Set<String>>) -> Unit,
    ): Set<String>? {
        // A request for another connection, or one that is no longer current, hides everything
        // rather than returning the raw catalog.
        if (request.session.connectionId != connectionId || !current(request)) return emptySet()
        val state = control.settings(connectionId)
        when (state.status) {
            ParentalStatus.Disabled, ParentalStatus.Unconfigured -> {
                // Checked again because settings() suspended and the request may have been
                // replaced in the meantime.
                if (!current(request)) return emptySet()
                unrestricted.value = request.session
                return null
            }
            ParentalStatus.Unavailable -> return emptySet()
            // An incomplete catalog while Enabled returns an empty set, so nothing is shown.
            ParentalStatus.Enabled -> if (!isComplete) return emptySet()
        }

        val membership = HashMap<String, Set<String>>(items.size)
        // Items with only a primary category share one set per category.
        val primaryOnly = mutableMapOf<String, Set<String>>()
        for (item in items) {
            val id = originalId(item)
            val primary = categoryId(item)
            val extra = additionalCategoryIds(item)
            val categories = if (extra.isEmpty()) {
                // All items whose only category is "7" share one setOf("7") instance instead of
                // each allocating its own.
                primaryOnly.getOrPut(primary) { setOf(primary) }
            } else {
                extra + primary
            }
            val previous = membership.put(id, categories)
            // Duplicate ids merge their sets: id "42" listed under "a" and again under "b" ends
            // with {"a", "b"}.
            if (previous != null && previous != categories) membership[id] = previous + categories
        }
        installTypedOverlap(membership)
        val targets = membership.map { (id, categories) ->
            ParentalTarget.Content(request.catalog, id, categories)
        }
        val decisions = control.authorize(connectionId, targets)
        val allowed = HashSet<String>()
        targets.forEachIndexed { index, target ->
            if (decisions[index] == ParentalDecision.Allowed) allowed += target.originalId!!
        }
        // A cancelled projection never publishes its master.
        coroutineContext.ensureActive()
        val updated = Master(
            request = request,
            membership = membership,
            allowed = allowed,
            loaded = true,
        )
        while (true) {
            val current = masters.value
            // Publishing is abandoned once another request owns the entry or the session changed;
            // a failed compareAndSet alone only retries.
            if (current[request.catalog]?.request !== request || control.changes.value != request.session) break
            if (masters.compareAndSet(current, current + (request.catalog to updated))) break
        }
        // Even after publishing, the allowed set is returned only if the request is still current;
        // otherwise everything is hidden.
        return if (current(request)) allowed else emptySet()
    }

    /**
     * The defaults describe an unloaded placeholder, which master() ignores until loaded is true.
     */
    private class Master(
        val request: Request,
        val membership: Map<String, Set<String>> = emptyMap(),
        val allowed: Set<String> = emptySet(),
        val loaded: Boolean = false,
    )

    /**
     * Requests are compared by identity (===), so two instances with equal fields never count as
     * the same request.
     */
    class Request internal constructor(
        internal val session: ParentalControl.Session,
        internal val catalog: CategoryCatalog,
        internal val backgroundJob: Job? = null,
    )
}

/** Maps a collection item reference to the parental content reference of its catalog. */
fun CollectionItemRef.parentalRef(): ParentalContentRef =
    ParentalContentRef(
        catalog = when (type) {
            CollectionItemType.Live -> CategoryCatalog.Live
            CollectionItemType.Movie -> CategoryCatalog.Movies
            CollectionItemType.Series -> CategoryCatalog.Series
        },
        id = providerId,
    )

/** Returns the refs whose parental decision, fetched in one batch, is [ParentalDecision.Allowed]. */
suspend fun ParentalCatalogAccess.allowedRefs(
    id: ConnectionId,
    refs: List<ParentalContentRef>,
): Set<ParentalContentRef> {
    // An empty input skips the decisions call entirely.
    if (refs.isEmpty()) return emptySet()
    val decisions = decisions(id, refs)
    return refs
        .filterIndexed { index, _ -> decisions[index] == ParentalDecision.Allowed }
        .toSet()
}

/**
 * Keeps the collections of the given connection, each reduced to the entries
 * that parental access allows.
 */
suspend fun ParentalCatalogAccess.collections(
    id: ConnectionId,
    values: List<UserCollection>,
): List<UserCollection> {
    // Refs from every collection, other connections included, are deduplicated and authorized in
    // one batch.
    val allowed = allowedRefs(
        id,
        values
            .flatMap { it.entries }
            .map { it.ref.parentalRef() }
            .distinct(),
    )
    // Collections of other connections are dropped only after the batch; kept ones lose the
    // entries that were not allowed.
    return values
        .filter { it.connectionId == id }
        .map { collection ->
            collection.copy(
                entries = collection.entries.filter { it.ref.parentalRef() in allowed },
            )
        }
}

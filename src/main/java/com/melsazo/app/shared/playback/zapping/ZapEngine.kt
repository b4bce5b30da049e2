/*
 * Tracks live-channel zapping for one connection: which channel is focused, requested, tuned and
 * previously tuned, checked against the latest catalog snapshot. submit turns a command into a
 * target and asks the authorizer, then hands back a request that carries a generation token. The
 * caller reports the result through tuned or failed with that token. Catalog changes, cancel,
 * clear and each new submit can bump the generation, which makes older tokens and their pending
 * record stale. updateCatalog must run first, since most other calls return early without a
 * snapshot or state.
 */
package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

class ZapEngine(
    private val authorizer: ZapAuthorizer,
) {
    /**
     * Latest catalog; null until updateCatalog runs and again after clear.
     */
    private var snapshot: ZapCatalogSnapshot? = null
    private var current: ZapState? = null
    /**
     * A token stays live only while it still equals this counter.
     */
    private var generation: Long = 0
    /**
     * Granted request waiting for tuned or failed; only one is kept at a time.
     */
    private var pending: Pending? = null

    val state: ZapState? get() = current

    fun updateCatalog(next: ZapCatalogSnapshot) {
        val old = current
        val oldRevision = snapshot?.revision
        snapshot = next
        // The first catalog, or one for a new connection, resets all state and kills outstanding
        // tokens.
        if (old == null || old.connectionId != next.connectionId) {
            invalidate()
            current = ZapState(connectionId = next.connectionId)
            return
        }
        // Ids missing from the new catalog are dropped rather than left pointing at nothing.
        val focused = old.focused?.takeIf(next.byId::containsKey)
        val requested = old.requested?.takeIf(next.byId::containsKey)
        val tuned = old.tuned?.takeIf(next.byId::containsKey)
        // A scope on a category that is now hidden falls back to All.
        val scope = old.scope
            .takeIf { it !is ZapScope.Category || it.id !in next.hiddenCategoryIds }
            ?: ZapScope.All
        // An in-flight request is dropped when its channel vanished or the catalog revision moved on.
        val catalogChanged = old.requested != null && (
            requested == null || next.revision != oldRevision
        )
        // Bumping the generation makes the outstanding token fail in tuned, failed and the stamp
        // check.
        if (catalogChanged) invalidate()
        // previous is cleared when it equals the surviving tuned channel, and tunedActive cannot
        // stay true without a tuned channel.
        current = old.copy(
            scope = scope,
            focused = focused,
            requested = if (catalogChanged) null else requested,
            tuned = tuned,
            previous = old.previous
                ?.takeIf(next.byId::containsKey)
                ?.takeIf { it != tuned },
            tunedActive = old.tunedActive && tuned != null,
        )
    }

    /**
     * Adopts playback that started outside submit. It is ignored while a request is in flight, for
     * another connection, for a channel not in the catalog, or when it repeats the active tuned
     * channel.
     */
    fun observePlaying(connectionId: ConnectionId, id: LiveChannelId) {
        val old = current ?: return
        if (
            old.connectionId != connectionId ||
            old.requested != null ||
            snapshot?.byId?.containsKey(id) != true ||
            (old.tuned == id && old.tunedActive)
        ) {
            return
        }
        confirm(old, id)
    }

    fun clear() {
        invalidate()
        snapshot = null
        current = null
    }

    /**
     * Keeps tuned and previous but marks playback inactive, so choosing the tuned channel is no
     * longer Unchanged and submit no longer releases it.
     */
    fun transportStopped() {
        current = current?.copy(tunedActive = false)
    }

    fun setScope(scope: ZapScope) {
        current = current?.copy(scope = scope)
    }

    fun focus(id: LiveChannelId?) {
        val catalog = snapshot ?: return
        current = current?.copy(focused = id?.takeIf(catalog.byId::containsKey))
    }

    /**
     * Invalidating first makes an in-flight submit return Superseded and makes its token fail
     * later.
     */
    fun cancel() {
        invalidate()
        current = current?.copy(requested = null)
    }

    fun candidates(scope: ZapScope = current?.scope ?: ZapScope.All): List<LiveChannelId> =
        snapshot?.list(scope)?.map(ZapChannel::id).orEmpty()

    suspend fun submit(command: ZapCommand): ZapOutcome {
        val catalog = snapshot ?: return ZapOutcome.EmptyScope
        var state = current ?: return ZapOutcome.EmptyScope
        val target = when (val resolved = resolve(command, catalog, state)) {
            is Resolved.Outcome -> return resolved.value
            is Resolved.Target -> resolved.channel
        }
        // Channel to give up once the target plays: an in-flight request for another channel comes
        // first, otherwise the active tuned channel if it differs; e.g. tuned A active, requested
        // B, target C releases B.
        val release = state.requested?.takeIf { it != target }
            ?: state.tuned?.takeIf { state.tunedActive && it != target }
        // Each submit takes a fresh token and drops any earlier pending grant, so only the newest
        // request can complete.
        val token = ++generation
        pending = null
        current = state.copy(requested = target)
        // Suspends; null means denied, otherwise the returned function re-checks permission each
        // time the stamp runs.
        val recheck = authorizer.permit(catalog.connectionId, target)
        // Anything that changed while suspended makes this request stale.
        if (
            token != generation ||
            snapshot?.revision != catalog.revision ||
            snapshot?.connectionId != catalog.connectionId ||
            current?.connectionId != catalog.connectionId
        ) {
            return ZapOutcome.Superseded
        }
        if (recheck == null) {
            current = current?.copy(requested = null)
            return ZapOutcome.Denied
        }
        // Saved so tuned and failed can match the caller's token.
        pending = Pending(token, catalog.connectionId, target, release)
        // stamp stays true only while permission still holds and no later submit, cancel or
        // catalog invalidation has replaced this token.
        return ZapOutcome.Granted(
            ZapRequest(
                token = token,
                connectionId = catalog.connectionId,
                channelId = target,
                releaseChannelId = release,
                stamp = {
                    recheck() &&
                        pending?.let { it.token == token && generation == token } == true
                },
            ),
        )
    }

    /**
     * Returns false for a stale token; if the connection moved or the channel left the catalog, it
     * also invalidates.
     */
    fun tuned(token: Long): Boolean {
        val pend = pending?.takeIf { it.token == token && generation == token } ?: return false
        val state = current ?: return false
        if (state.connectionId != pend.connectionId ||
            snapshot?.byId?.containsKey(pend.channel) != true
        ) {
            invalidate()
            return false
        }
        pending = null
        confirm(state, pend.channel)
        return true
    }

    /**
     * The old tuned channel becomes previous unless it is the same channel; e.g. tuned A, previous
     * B: confirming C gives previous A, while confirming A again keeps previous B.
     */
    private fun confirm(state: ZapState, channel: LiveChannelId) {
        current = state.copy(
            focused = channel,
            requested = null,
            previous = state.tuned?.takeIf { it != channel } ?: state.previous?.takeIf { it != channel },
            tuned = channel,
            tunedActive = true,
        )
    }

    /**
     * If the failed request had a release channel, that channel counts as already given up, so
     * tunedActive turns false; otherwise it is kept.
     */
    fun failed(token: Long): Boolean {
        if (pending?.token != token || generation != token) return false
        val failed = pending
        pending = null
        current = current?.copy(
            requested = null,
            tunedActive = if (failed?.release != null) false else current?.tunedActive ?: false,
        )
        return true
    }

    private fun invalidate() {
        generation++
        pending = null
    }

    private fun resolve(command: ZapCommand, snap: ZapCatalogSnapshot, state: ZapState): Resolved =
        when (command) {
            is ZapCommand.Channel ->
                if (command.id in snap.byId) resolveFinish(state, command.id) else Resolved.Outcome(ZapOutcome.UnknownChannel)
            is ZapCommand.Number -> {
                // Numbers are matched across the whole catalog, not just the current scope.
                val matches = snap.all.filter { it.number == command.number }
                when {
                    matches.isEmpty() -> Resolved.Outcome(ZapOutcome.UnknownChannel)
                    matches.size != 1 -> Resolved.Outcome(ZapOutcome.AmbiguousNumber)
                    else -> resolveFinish(state, matches.single().id)
                }
            }
            ZapCommand.Last -> {
                val previous = state.previous ?: return Resolved.Outcome(ZapOutcome.NoPrevious)
                if (previous in snap.byId) Resolved.Target(previous) else Resolved.Outcome(ZapOutcome.NoPrevious)
            }
            is ZapCommand.Step -> {
                val list = snap.list(state.scope)
                if (list.isEmpty()) return Resolved.Outcome(ZapOutcome.EmptyScope)
                // Stepping starts from an in-flight request, so repeated presses move past it
                // instead of restarting from the tuned channel.
                val anchor = state.requested ?: state.tuned ?: state.focused
                val index = list.indexOfFirst { it.id == anchor }
                val step = if (command.direction == ZapDirection.Next) 1 else -1
                // An anchor outside the list starts at the first channel for Next and at the last
                // one otherwise.
                val target = if (index < 0) {
                    if (step > 0) list.first() else list.last()
                } else {
                    // Adding the size keeps the index non-negative; with 5 channels, stepping back
                    // from index 0 gives (0-1+5)%5 = 4.
                    list[(index + step + list.size) % list.size]
                }
                resolveFinish(state, target.id)
            }
        }

    /**
     * Picking the channel that is already playing, with nothing in flight, gives Unchanged instead
     * of a new request.
     */
    private fun resolveFinish(state: ZapState, id: LiveChannelId): Resolved =
        if (id == state.tuned && state.requested == null && state.tunedActive) {
            Resolved.Outcome(ZapOutcome.Unchanged)
        } else {
            Resolved.Target(id)
        }

    private sealed interface Resolved {
        class Target(val channel: LiveChannelId) : Resolved
        class Outcome(val value: ZapOutcome) : Resolved
    }

    private class Pending(
        val token: Long,
        val connectionId: ConnectionId,
        val channel: LiveChannelId,
        val release: LiveChannelId?,
    )
}

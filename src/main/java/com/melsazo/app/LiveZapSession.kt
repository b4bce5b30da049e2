/*
 * Wraps a ZapEngine as Compose-observable state for switching live channels, and copies the
 * engine's state into `state` after every call. A revision counter lets `submit` notice that
 * `invalidate` ran while it was suspended. In that case it reports Superseded and does not keep
 * the stale grant. A granted request is tied to one player attempt through `bind`. Player signals
 * move the engine on only when the connection, the channel and the attempt all match that request.
 */
package com.melsazo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.playback.zapping.ZapAuthorizer
import com.melsazo.app.shared.playback.zapping.ZapCatalogSnapshot
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapEngine
import com.melsazo.app.shared.playback.zapping.ZapOutcome
import com.melsazo.app.shared.playback.zapping.ZapRequest
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.playback.zapping.ZapState
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlayerSignal

internal class LiveZapSession(
    authorizer: ZapAuthorizer,
) {
    private val engine = ZapEngine(authorizer)
    /**
     * Raised by every invalidate; submit compares its value before and after the suspending engine
     * call.
     */
    private var revision = 0L

    var state by mutableStateOf<ZapState?>(null)
        private set
    /**
     * Granted request waiting for playback, cleared once it tunes, fails or is invalidated; unlike
     * the fields around it, this is not Compose state.
     */
    var request: ZapRequest? = null
        private set
    var rows by mutableStateOf(emptyMap<LiveChannelId, LiveChannelRow>())
        private set
    var candidates by mutableStateOf(listOf<LiveChannelId>())
        private set

    /**
     * Player attempt bound to the current request; it stays set after the request clears, so
     * mayPrepare still recognises that attempt.
     */
    private var attempt: Long? = null

    fun update(snapshot: ZapCatalogSnapshot, authorized: Map<LiveChannelId, LiveChannelRow>) {
        val active = state?.connectionId
        // A snapshot for a different connection, or the first snapshot while state is null, drops
        // the pending request before the catalog is applied.
        if (active != snapshot.connectionId) invalidate()
        rows = authorized
        engine.updateCatalog(snapshot)
        candidates = engine.candidates()
        publish()
    }

    fun invalidate() {
        revision += 1
        engine.cancel()
        request = null
        attempt = null
        publish()
    }

    fun clear() {
        invalidate()
        rows = emptyMap()
        engine.clear()
        candidates = emptyList()
        publish()
    }

    fun stopped() {
        engine.transportStopped()
        publish()
    }

    fun focus(id: LiveChannelId) {
        engine.focus(id)
        publish()
    }

    fun scope(scope: ZapScope) {
        engine.setScope(scope)
        candidates = engine.candidates()
        publish()
    }

    suspend fun submit(command: ZapCommand): ZapOutcome {
        val start = revision
        val outcome = engine.submit(command)
        // Invalidated mid-call: the outcome is discarded and the engine state is not republished.
        if (start != revision) return ZapOutcome.Superseded
        if (outcome is ZapOutcome.Granted) {
            request = outcome.request
            attempt = null
        }
        publish()
        return outcome
    }

    fun bind(request: ZapRequest, attempt: Long) {
        // Identity check, so a bind for an older request object is ignored.
        if (this.request === request) this.attempt = attempt
    }

    fun mayPrepare(attempt: Long): Boolean {
        // This returns false only for the bound attempt when there is no authorized request. For
        // example, with attempt 7 bound and the request cleared after tuning, mayPrepare(7) is
        // false and mayPrepare(8) is true.
        if (this.attempt == attempt && request?.isAuthorized != true) return false
        return true
    }

    fun signal(connection: ConnectionId, id: LiveChannelId, attempt: Long, signal: PlayerSignal) {
        val active = request
        if (active == null) {
            // With no request pending, a Playing signal is reported as playback the engine
            // observed; other signals are ignored.
            if (signal == PlayerSignal.Playing) engine.observePlaying(connection, id)
        } else if (active.connectionId == connection && active.channelId == id && this.attempt == attempt) {
            // Playing completes only an authorized request; signals that are neither Playing nor
            // Failure leave the request pending.
            if (signal == PlayerSignal.Playing && active.isAuthorized) {
                engine.tuned(active.token)
                request = null
            } else if (signal == PlayerSignal.Failure) {
                engine.failed(active.token)
                request = null
            }
        }
        publish()
    }

    private fun publish() {
        state = engine.state
    }
}

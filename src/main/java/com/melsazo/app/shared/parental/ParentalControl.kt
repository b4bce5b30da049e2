/*
 * Gates protected content and PIN-managed parental settings for each connection, using an
 * in-memory session flow that records the selected connection, whether it is unlocked and a change
 * counter. Reads (settings, authorize) and edits (enable, unlock, changePin and the rest) all run
 * under one mutex and act only on the connection the session currently names. Each one decodes
 * stored state through ParentalStateCodec on the worker dispatcher. Afterwards it compares against
 * the session snapshot it started from, so a concurrent selection, lock or close turns its answer
 * into an unavailable result. Edits persist through store.update under NonCancellable, and
 * persisted changes either drop the unlock or, for unlock, set it by compare-and-set. Top-level
 * helpers validate six-digit PINs and normalize recovery codes.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Grants protected-access unlocks only to the currently selected connection.
 * Selecting another connection drops any earlier unlock.
 */
class ParentalControl internal constructor(
    private val store: ParentalStore,
    private val crypto: ParentalCrypto,
    private val nowMillis: () -> Long,
    private val workerDispatcher: CoroutineDispatcher,
) : ConnectionPreferencesCleanup {
    /**
     * Snapshot of the session, compared by data-class equality. Every lock, selection change or
     * revocation increments generation, so a compareAndSet against an older snapshot fails even
     * when the other fields look the same.
     */
    @ConsistentCopyVisibility
    data class Session internal constructor(
        val connectionId: ConnectionId? = null,
        val unlocked: Boolean = false,
        val generation: Long = 0,
        val closed: Boolean = false,
        internal val unreadable: Boolean = false,
    )

    /**
     * A null next means the stored bytes are written back unchanged.
     */
    private data class Edit(
        val result: ParentalResult,
        val next: ParentalState? = null,
    )

    private val session = MutableStateFlow(Session())
    val changes: StateFlow<Session> = session.asStateFlow()
    /**
     * Serializes every read, edit and store removal, so each one works against a single stored
     * state.
     */
    private val operations = Mutex()
    /**
     * Shared with the ParentalConnectionSelector built by trackSelection, and also taken by
     * clearConnection.
     */
    private val selection = Mutex()

    /**
     * Wraps [selector] so that its selections go through this parental session.
     */
    fun trackSelection(selector: LastUsedConnectionSelector): LastUsedConnectionSelector =
        ParentalConnectionSelector(selector, this, selection)

    /**
     * Returns false when [selector] was not created by [trackSelection].
     */
    suspend fun markActiveUsed(
        selector: LastUsedConnectionSelector,
        id: ConnectionId,
        at: ConnectionTimestamp,
    ): Boolean {
        val parental = selector as? ParentalConnectionSelector ?: return false
        return parental.markActiveUsed(this, id, at)
    }

    fun lockNow() {
        // Keeps the selected connection but increments generation, so any read or edit still
        // holding the older snapshot returns an unavailable result.
        session.update { it.copy(unlocked = false, generation = it.generation + 1) }
    }

    fun close() {
        // Starts a fresh closed session with no connection; selected ignores later selections once
        // this has run.
        session.update { Session(generation = it.generation + 1, closed = true) }
    }

    internal fun activeConnection(): ConnectionId? = session.value.connectionId

    /**
     * Reselecting the same connection keeps the session, unlock included. Any other id starts a
     * new locked session. The return inside the inline update leaves a closed session untouched.
     */
    internal fun selected(connectionId: ConnectionId?) {
        session.update {
            if (it.closed) return
            if (it.connectionId == connectionId) it
            else Session(connectionId = connectionId, unlocked = false, generation = it.generation + 1)
        }
    }

    /**
     * Yields Unavailable when the connection is not selected or the stored state cannot be
     * decoded.
     */
    suspend fun settings(connectionId: ConnectionId): ParentalSettings =
        read(connectionId, ParentalSettings(ParentalStatus.Unavailable)) { state, unlocked ->
            when (state) {
                ParentalState.Unconfigured -> ParentalSettings(ParentalStatus.Unconfigured)
                ParentalState.Disabled -> ParentalSettings(ParentalStatus.Disabled)
                is ParentalState.Enabled -> ParentalSettings(ParentalStatus.Enabled, state.locks, unlocked)
            }
        }

    /**
     * One target in gives one decision out, so single cannot fail.
     */
    suspend fun authorize(connectionId: ConnectionId, target: ParentalTarget): ParentalDecision =
        authorize(connectionId, listOf(target)).single()

    /** Evaluates all targets against one state/unlock snapshot. */
    suspend fun authorize(connectionId: ConnectionId, targets: List<ParentalTarget>): List<ParentalDecision> =
        read(
            connectionId,
            List(targets.size) { ParentalDecision.SecurityUnavailable },
        ) { state, unlocked ->
            val locks = (state as? ParentalState.Enabled)?.locks.orEmpty()
            // A catalog with no entry in locks is evaluated with an empty set.
            targets.map { target ->
                target.decide(locks[target.catalog].orEmpty(), unlocked)
            }
        }

    /**
     * The PIN is checked before the mutex is taken; after that check, pin!! cannot be null. An
     * already enabled state is refused rather than overwritten.
     */
    suspend fun enable(connectionId: ConnectionId, pin: String?): ParentalResult {
        if (!validPin(pin)) return ParentalResult.InvalidInput
        return edit(connectionId, revoke = true) { state ->
            if (state is ParentalState.Enabled) return@edit Edit(ParentalResult.NotAllowed)
            issueRecovery { recovery -> ParentalState.Enabled(pin = crypto.verifier(pin!!), recovery = recovery) }
        }
    }

    /**
     * Opens administrative controls without granting access to protected content.
     */
    suspend fun verifyAdmin(connectionId: ConnectionId, pin: String?): ParentalResult =
        edit(connectionId) { state -> verify(state, pin) }

    /**
     * Uses one PIN verification for the action and any in-memory content unlock it grants.
     */
    suspend fun unlock(connectionId: ConnectionId, pin: String?): ParentalResult =
        edit(connectionId, grant = true) { state -> verify(state, pin) }

    /**
     * Verifies the current PIN, then stores a verifier for the new one; revoke drops any unlock.
     */
    suspend fun changePin(connectionId: ConnectionId, currentPin: String?, newPin: String?): ParentalResult {
        if (!validPin(newPin)) return ParentalResult.InvalidInput
        return edit(connectionId, revoke = true) { state ->
            verify(state, currentPin) { Edit(ParentalResult.Success, it.copy(pin = crypto.verifier(newPin!!))) }
        }
    }

    /**
     * A correct recovery code replaces the PIN, resets PIN throttling and issues a new recovery
     * code in the same write.
     */
    suspend fun recover(connectionId: ConnectionId, recoveryCode: String?, newPin: String?): ParentalResult {
        if (!validPin(newPin)) return ParentalResult.InvalidInput
        return edit(connectionId, revoke = true) { state ->
            verify(state, recoveryCode, recovery = true) { verified ->
                issueRecovery { recovery ->
                    verified.copy(
                        pin = crypto.verifier(newPin!!),
                        recovery = recovery,
                        pinAttempts = ParentalAttempts(),
                    )
                }
            }
        }
    }

    /**
     * Needs the PIN and resets only the recovery-attempt counter.
     */
    suspend fun rotateRecoveryCode(connectionId: ConnectionId, pin: String?): ParentalResult =
        edit(connectionId, revoke = true) { state ->
            verify(state, pin) { verified ->
                issueRecovery { recovery ->
                    verified.copy(recovery = recovery, recoveryAttempts = ParentalAttempts())
                }
            }
        }

    /**
     * Replaces the whole state with Disabled, discarding locks, verifiers and attempt counters.
     */
    suspend fun disable(connectionId: ConnectionId, pin: String?): ParentalResult =
        edit(connectionId, revoke = true) { state ->
            verify(state, pin) { Edit(ParentalResult.Success, ParentalState.Disabled) }
        }

    /** Locks or unlocks every connection-scoped identity in one durable PIN transition. */
    suspend fun setCategoryLocks(
        scope: CategoryScope,
        categories: Collection<CategoryEntry>,
        locked: Boolean,
        pin: String?,
    ): ParentalResult {
        // One virtual entry or blank id rejects the whole batch.
        if (categories.isEmpty() || categories.any { it.isVirtual || it.id.isBlank() }) return ParentalResult.InvalidInput
        val targetIds = categories.map { it.id }.toSet()
        return edit(scope.connectionId, revoke = true) { state ->
            verify(state, pin) { verified ->
                val selected = verified.locks[scope.catalog].orEmpty()
                val updated = if (locked) selected + targetIds else selected - targetIds
                // Example: with locks {a, b}, unlocking {a, b} leaves an empty set, so the catalog
                // key is removed instead of being stored empty.
                val locks = if (updated.isEmpty()) verified.locks - scope.catalog
                else verified.locks + (scope.catalog to updated)
                Edit(ParentalResult.Success, verified.copy(locks = locks))
            }
        }
    }

    /**
     * The first forgetSelection invalidates the session at once. The second repeats it while
     * holding the selection mutex. The store entry is then removed under the operations mutex,
     * after any running read or edit has finished.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) {
        forgetSelection(connectionId)
        selection.withLock { forgetSelection(connectionId) }
        operations.withLock {
            store.remove(connectionId)
        }
    }

    /**
     * Sessions of other connections, and closed sessions, whose connectionId is null, are left as
     * they are.
     */
    private fun forgetSelection(connectionId: ConnectionId) {
        session.update {
            if (it.connectionId != connectionId) it
            else Session(unlocked = false, generation = it.generation + 1)
        }
    }

    private fun issueRecovery(state: (ParentalVerifier) -> ParentalState): Edit {
        val plain = crypto.generateRecoveryCode()
        // Only the verifier is kept in state; the plain code is returned once. A 20-character code
        // becomes 24 characters, with dashes at indexes 4, 9, 14 and 19, the form
        // normalizedRecovery accepts.
        return Edit(ParentalResult.RecoveryCodeIssued(plain.chunked(4).joinToString("-")), state(crypto.verifier(plain)))
    }

    private fun verify(
        state: ParentalState,
        input: String?,
        recovery: Boolean = false,
        success: (ParentalState.Enabled) -> Edit = { Edit(ParentalResult.Success, it) },
    ): Edit {
        // Non-enabled state returns without a new state, so nothing is rewritten.
        if (state !is ParentalState.Enabled) return Edit(ParentalResult.NotAllowed)
        val attempts = if (recovery) state.recoveryAttempts else state.pinAttempts
        val waitMillis = attempts.retryAfter(nowMillis())
        // Throttled attempts do not count as failures.
        if (waitMillis > 0) return Edit(ParentalResult.Throttled(waitMillis))
        // Malformed input yields a null credential and is recorded as a failed attempt.
        val credential = if (recovery) input?.let(::normalizedRecovery) else input.takeIf(::validPin)
        val verifier = if (recovery) state.recovery else state.pin
        val accepted = credential != null && crypto.matches(credential, verifier)
        val nextAttempts = if (accepted) ParentalAttempts() else attempts.failed(nowMillis())
        val updated = if (recovery) state.copy(recoveryAttempts = nextAttempts) else state.copy(pinAttempts = nextAttempts)
        if (!accepted) return Edit(ParentalResult.InvalidCredential, updated)
        val result = success(updated)
        // When success hands back the same state it received, next becomes null so the raw bytes
        // are kept.
        return if (result.next == state) result.copy(next = null) else result
    }

    private suspend fun <T> read(
        connectionId: ConnectionId,
        unreadableResult: T,
        evaluate: (ParentalState, Boolean) -> T,
    ): T = operations.withLock {
        val observed = session.value
        // Reads are answered only for the connection currently selected.
        if (observed.connectionId == null || observed.connectionId != connectionId) return@withLock unreadableResult
        try {
            val raw = store.read(connectionId)
            val result = withContext(workerDispatcher) {
                evaluate(ParentalStateCodec.decode(connectionId, raw), observed.unlocked)
            }
            // A successful read of a session marked unreadable clears the mark, but this call
            // still returns unreadableResult. Any other session change during the read does the
            // same.
            if ((observed.unreadable &&
                    session.compareAndSet(observed, observed.copy(unreadable = false, generation = observed.generation + 1))) ||
                session.value != observed
            ) unreadableResult else result
        } catch (cause: CancellationException) {
            // Rethrown so cancellation is not turned into a fail-closed result.
            throw cause
        } catch (_: Exception) {
            // Unreadable stored state fails closed and marks the session unreadable.
            if (!observed.unreadable || observed.unlocked) {
                // Skipped when the session is already marked unreadable and locked, so repeated
                // failures do not keep incrementing generation.
                session.compareAndSet(
                    observed,
                    observed.copy(unlocked = false, generation = observed.generation + 1, unreadable = true),
                )
            }
            unreadableResult
        }
    }

    private suspend fun edit(
        connectionId: ConnectionId,
        grant: Boolean = false,
        revoke: Boolean = false,
        change: (ParentalState) -> Edit,
    ): ParentalResult = operations.withLock {
        val observed = session.value
        // Edits are refused for any connection other than the selected one.
        if (observed.connectionId == null || observed.connectionId != connectionId) {
            return@withLock ParentalResult.SecurityUnavailable
        }
        try {
            // The durable update runs to completion even if the caller is cancelled.
            val result = withContext(NonCancellable) {
                // The update lambda returns the bytes to store paired with the result.
                store.update(connectionId) { raw ->
                    if (session.value != observed) return@update raw to ParentalResult.SecurityUnavailable
                    withContext(workerDispatcher) {
                        val edit = change(ParentalStateCodec.decode(connectionId, raw))
                        // If the session changed during the edit, success is discarded, but a
                        // failed credential still counts toward throttling.
                        if (session.value != observed && edit.result != ParentalResult.InvalidCredential) {
                            // The session changed meanwhile; only a failed attempt is still recorded.
                            raw to ParentalResult.SecurityUnavailable
                        } else {
                            (edit.next?.let { ParentalStateCodec.encode(connectionId, it) } ?: raw) to edit.result
                        }
                    }
                }
            }
            // InvalidCredential also writes attempt counters but does not count as stored here.
            val stored = result == ParentalResult.Success || result is ParentalResult.RecoveryCodeIssued
            // Revoking edits increment generation and drop the unlock; if the compare-and-set
            // fails, the session changed, so the caller sees SecurityUnavailable even though the
            // write persisted.
            val sessionCurrent = if (stored && revoke) {
                revokeSession(observed)
            } else {
                session.value == observed
            }
            // A cancelled caller gets its cancellation only after the durable write has finished.
            coroutineContext.ensureActive()
            when {
                !sessionCurrent -> ParentalResult.SecurityUnavailable
                // Unlock is granted only if the session is still exactly the snapshot taken at the
                // start.
                stored && grant &&
                    !session.compareAndSet(observed, observed.copy(unlocked = true)) ->
                    ParentalResult.SecurityUnavailable
                else -> result
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Any store or codec failure drops the unlock before reporting unavailable.
            revokeSession(observed)
            ParentalResult.SecurityUnavailable
        }
    }

    /**
     * Also clears unreadable, and returns whether the session was still the expected one.
     */
    private fun revokeSession(expected: Session): Boolean =
        session.compareAndSet(
            expected,
            expected.copy(unlocked = false, generation = expected.generation + 1, unreadable = false),
        )
}

/**
 * Exactly six ASCII digits; null fails.
 */
internal fun validPin(pin: String?) = pin != null && pin.length == 6 && pin.all { it in '0'..'9' }
internal fun normalizedRecovery(input: String): String? {
    val code = when (input.length) {
        // All dashes are removed, so any extra dash elsewhere shortens the code and fails the
        // length check below.
        24 -> listOf(4, 9, 14, 19).all { input[it] == '-' }.let { if (it) input.replace("-", "") else return null }
        20 -> input
        else -> return null
    }
    if (code.length != 20) return null
    if (!code.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' }) return null
    // Lowercase input is accepted by uppercasing; characters outside the listed 32, such as 'I',
    // reject the code.
    return code.uppercase().takeIf { it.all { c -> c in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" } }
}

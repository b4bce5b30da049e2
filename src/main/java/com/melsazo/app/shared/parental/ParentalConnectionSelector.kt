/*
 * Wraps another LastUsedConnectionSelector and copies its last selected id into ParentalControl
 * through selected(). Every read and write holds the shared Mutex, so the delegate's selection and
 * parental's active connection change together. A write that changes the active connection clears
 * parental first, runs the delegate write, then re-reads and pushes the result.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ParentalConnectionSelector(
    private val selector: LastUsedConnectionSelector,
    private val parental: ParentalControl,
    private val selection: Mutex,
) : LastUsedConnectionSelector {
    override suspend fun lastSelectedConnectionId(): ConnectionId? =
        selection.withLock {
            // Each read also pushes the delegate's current id into parental.
            readSelection()
        }

    override suspend fun select(id: ConnectionId?) {
        writeSelection(id) {
            selector.select(id)
        }
    }

    override suspend fun markUsed(
        id: ConnectionId,
        usedAt: ConnectionTimestamp,
    ) {
        writeSelection(id) {
            selector.markUsed(
                id = id,
                usedAt = usedAt,
            )
        }
    }

    // Marks the connection as used only if the caller owns the parental control
    // and the connection is the currently active one.
    suspend fun markActiveUsed(
        owner: ParentalControl,
        id: ConnectionId,
        at: ConnectionTimestamp,
    ): Boolean = selection.withLock {
        // Identity comparison, so only the exact ParentalControl instance held here passes, not an
        // equal one.
        owner === parental &&
            parental.activeConnection()?.let { it == id } == true &&
            run {
                selector.markUsed(
                    id = id,
                    usedAt = at,
                )
                true
            }
    }

    // Clears the parental selection before writing a connection other than the active one,
    // then refreshes it from the underlying selector afterwards.
    private suspend fun writeSelection(
        id: ConnectionId?,
        write: suspend () -> Unit,
    ): Unit = selection.withLock {
        val previous = parental.activeConnection()
        // A null id counts as unchanged only when nothing is active, e.g. id A with active B, or
        // null with active A, both count as changed.
        val unchanged = id?.let { previous == it } ?: (previous == null)
        if (!unchanged) {
            parental.selected(null)
        }
        write()
        if (!unchanged) {
            // Calls readSelection directly because the kotlinx Mutex is not reentrant; going
            // through lastSelectedConnectionId here would suspend forever.
            readSelection()
        }
    }

    private suspend fun readSelection(): ConnectionId? =
        try {
            selector.lastSelectedConnectionId().also(parental::selected)
        } catch (e: Exception) {
            // On a failed read, parental is left with no selection and the exception still reaches
            // the caller.
            parental.selected(null)
            throw e
        }
}

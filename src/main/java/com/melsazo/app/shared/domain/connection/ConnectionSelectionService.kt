/*
 * Keeps the remembered selection in step with the stored connection profiles. Reading the
 * selection clears it when its profile no longer exists. Marking a profile used saves its new
 * timestamp before selecting it. Deleting a profile drops the selection if it pointed there.
 */
package com.melsazo.app.shared.domain.connection

class ConnectionSelectionService(
    private val repository: ConnectionRepository,
    private val selector: LastUsedConnectionSelector,
) {
    suspend fun selectedConnection(): ConnectionProfile? {
        val selectedId = selector.lastSelectedConnectionId() ?: return null
        return repository.findById(selectedId) ?: run {
            selector.select(null)
            null
        }
    }

    suspend fun markUsed(
        id: ConnectionId,
        usedAt: ConnectionTimestamp,
    ) {
        // An unknown id returns here, so neither the stored timestamp nor the selection changes.
        val profile = repository.findById(id) ?: return
        repository.save(profile.withLastUsedAt(usedAt))
        selector.select(id)
    }

    suspend fun delete(id: ConnectionId) {
        repository.delete(id)
        if (selector.lastSelectedConnectionId() == id) {
            selector.select(null)
        }
    }

    private fun ConnectionProfile.withLastUsedAt(
        usedAt: ConnectionTimestamp,
    ): ConnectionProfile = when (this) {
        is M3uConnectionProfile -> copy(
            lastUsedAt = usedAt,
        )

        is XtreamConnectionProfile -> copy(
            lastUsedAt = usedAt,
        )
    }
}

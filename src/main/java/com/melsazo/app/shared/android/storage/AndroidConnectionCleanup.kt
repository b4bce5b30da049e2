package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import java.util.concurrent.CancellationException

class AndroidConnectionCleanup(
    private vararg val delegates: ConnectionPreferencesCleanup,
) : ConnectionPreferencesCleanup {
    // Runs every delegate; cancellation propagates at once, other failures are
    // collected and the first one is rethrown after all delegates have run.
    override suspend fun clearConnection(connectionId: ConnectionId) {
        var firstError: Exception? = null
        for (delegate in delegates) {
            try {
                delegate.clearConnection(connectionId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // Later failures are dropped; only the first reaches the caller.
                if (firstError == null) firstError = error
            }
        }
        if (firstError != null) throw firstError
    }
}

/*
 * Checks that cancelling LiveCatalogPresenter.open while its catalog load is suspended does not
 * block a later open or hand it a stale result. The next call must run a fresh load and report
 * that load's outcome. Fake connection and selector objects supply the home profile as the only
 * connection and the last one used.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.LiveCatalogResult
import com.melsazo.app.shared.catalog.live.LiveCatalogSource
import com.melsazo.app.shared.catalog.xtreamProfile
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveCatalogPresenterTest {
    private val home = xtreamProfile.id
    private val connections = object : ConnectionRepository {
        override suspend fun list() = listOf<ConnectionProfile>(xtreamProfile)
        override suspend fun findById(id: ConnectionId) = xtreamProfile.takeIf { id == home }
        override suspend fun save(profile: ConnectionProfile) = Unit
        override suspend fun delete(id: ConnectionId) = Unit
    }
    private val selector = object : LastUsedConnectionSelector {
        override suspend fun select(id: ConnectionId?) = Unit
        override suspend fun lastSelectedConnectionId() = home
        override suspend fun markUsed(id: ConnectionId, usedAt: ConnectionTimestamp) = Unit
    }

    @Test
    fun anOpenCancelledDuringTheLoadLetsTheNextOpenLoad() = runBlocking {
        val loading = CompletableDeferred<Unit>()
        var loads = 0
        // Counts its calls. The first call signals loading and then suspends until it is
        // cancelled; every later call reports rejected credentials.
        val source = LiveCatalogSource {
            // The first load hangs until its caller is cancelled, as opening Live TV again does.
            if (++loads == 1) {
                loading.complete(Unit)
                awaitCancellation()
            }
            LiveCatalogResult.CredentialsRejected
        }
        val presenter = LiveCatalogPresenter(connections, selector, source) { 0L }
        val first = launch { presenter.open(home) }
        // Awaiting loading makes sure the first open is inside the load before it is cancelled.
        loading.await()
        first.cancelAndJoin()
        // Rejected credentials surface as a Failure with the CREDENTIALS error. loads reaching 2
        // shows that the source was called again rather than an earlier result reused.
        assertEquals(LiveCatalogScreen.Failure("Home", LiveCatalogUiError.CREDENTIALS), presenter.open(home))
        assertEquals(2, loads)
    }
}

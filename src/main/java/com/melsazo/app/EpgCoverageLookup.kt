/*
 * Turns the EPG repository's coverage query into a suspending callable keyed by connection id,
 * passing its nullable result straight through to callers.
 */
package com.melsazo.app

import com.melsazo.app.shared.android.storage.AndroidEpgRepository
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgCoverage

private class EpgCoverageLookup(private val repository: AndroidEpgRepository) {
    suspend operator fun invoke(id: ConnectionId): EpgCoverage? = repository.coverage(id)
}

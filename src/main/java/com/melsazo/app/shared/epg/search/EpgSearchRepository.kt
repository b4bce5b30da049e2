package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgCoverage

/** Programme search over the EPG of a connection. */
interface EpgSearchRepository {
    /** Reports whether the connection is ready to be searched. */
    suspend fun prepareSearch(connectionId: ConnectionId): EpgSearchReadiness

    /** Returns one page of programmes matching the spec. */
    suspend fun search(spec: EpgProgrammeSearchSpec): EpgProgrammeSearchPage

    /** EPG coverage of the connection. */
    suspend fun coverage(connectionId: ConnectionId): EpgCoverage?
}

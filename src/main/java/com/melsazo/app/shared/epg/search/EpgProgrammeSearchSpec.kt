package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgChannelId

/**
 * One programme query over the stored guide: the guide channels in scope, the folded terms, the
 * programme text fields searched, the time filter and window, and the page wanted. The total is
 * counted only when [countTotal] is set.
 */
class EpgProgrammeSearchSpec(
    val connectionId: ConnectionId,
    val scopeChannelIds: List<EpgChannelId>,
    val terms: List<EpgSearchTerm>,
    val textFields: Set<EpgSearchField>,
    val time: EpgSearchTimeFilter,
    val fromMillis: Long?,
    val toMillis: Long?,
    val nowMillis: Long,
    val offset: Int,
    val limit: Int,
    val countTotal: Boolean,
)

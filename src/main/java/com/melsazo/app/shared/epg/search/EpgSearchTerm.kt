package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.epg.EpgChannelId

/** Folded term and its associated EPG channel IDs. */
class EpgSearchTerm(
    val folded: String,
    val channelIds: Set<EpgChannelId>,
)

package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.epg.EpgChannelId

/** One eligible source row. */
class EpgSearchRow(
    val epgChannelId: EpgChannelId,
    val startMillis: Long,
    val stopMillis: Long,
    val title: String,
    val subtitle: String?,
    val synopsis: String?,
    val bucket: Int,
    val rank: Int,
    val sortTime: Long,
) {
    /** Channel and text content stay out of the string form. */
    override fun toString(): String =
        "EpgSearchRow(start=$startMillis, stop=$stopMillis, bucket=$bucket, rank=$rank)"
}

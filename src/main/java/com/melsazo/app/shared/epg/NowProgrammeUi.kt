/*
 * Holds the current programme's title, time span and stale flag; toString leaves out the title.
 */
package com.melsazo.app.shared.epg

data class NowProgrammeUi(
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val stale: Boolean,
) {
    override fun toString(): String =
        "NowProgrammeUi(start=$startMillis, stop=$stopMillis, stale=$stale)"
}

/*
 * Holds an upcoming programme's title and time span; toString leaves out the title.
 */
package com.melsazo.app.shared.epg

data class NextProgrammeUi(
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
) {
    override fun toString(): String =
        "NextProgrammeUi(start=$startMillis, stop=$stopMillis)"
}

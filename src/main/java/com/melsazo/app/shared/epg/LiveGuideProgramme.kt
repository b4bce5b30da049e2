/*
 * One programme block in a guide row, with optional subtitle and synopsis.
 */
package com.melsazo.app.shared.epg

data class LiveGuideProgramme(
    val id: String,
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val subtitle: String? = null,
    val synopsis: String? = null,
) {
    /**
     * Prints only the times and whether a synopsis exists.
     */
    override fun toString(): String =
        "LiveGuideProgramme(start=$startMillis, stop=$stopMillis, hasSynopsis=${synopsis != null})"
}

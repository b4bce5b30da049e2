package com.melsazo.app.shared.epg.search

/**
 * One page of programme rows. [totalMatches] is null when the total was not counted;
 * [totalIsLowerBound] marks a total capped at the result ceiling.
 */
class EpgProgrammeSearchPage(
    val rows: List<EpgSearchRow>,
    val hasMore: Boolean,
    val totalMatches: Int?,
    val totalIsLowerBound: Boolean,
) {
    /** Row contents stay out of the string form. */
    override fun toString(): String = "EpgProgrammeSearchPage(rows=${rows.size}, hasMore=$hasMore)"
}

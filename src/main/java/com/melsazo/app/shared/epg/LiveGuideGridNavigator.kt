package com.melsazo.app.shared.epg

/** Finds where focus lands inside one guide row. */
internal object LiveGuideGridNavigator {
    /** The programme of [row] airing at [referenceMillis]; [Target.programmeId] is null when none is. */
    fun inRow(row: LiveGuideRow, referenceMillis: Long): Target =
        Target(row.programmes.firstOrNull { referenceMillis >= it.startMillis && referenceMillis < it.stopMillis }?.id)

    data class Target(val programmeId: String?)
}

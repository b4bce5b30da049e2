/*
 * Maps a directional key press on the live guide to the next focus target, returned as a
 * GuideFocusIntent instead of being applied directly. move finds the focused channel's row index,
 * then branches on the focus zone. Header buttons chain left to right. Channel and programme cells
 * move between rows. The earlier and later rails sit beside programmes, and footer page buttons
 * sit below the last row. Sideways moves from programme and empty cells go through horizontalLeft
 * or horizontalRight, and vertical moves go through targetIntent, which passes referenceMillis on
 * to keep the time position. Footer buttons go back up through footerReturn, converted by
 * intentFor.
 */
package com.melsazo.app.shared.epg

object LiveGuideFocusGraph {
    fun move(current: GuideFocusNode, direction: GuideDirection, rows: List<LiveGuideRow>, hasPreviousPage: Boolean, hasNextPage: Boolean, footerReturn: GuideFocusNode? = null, hasEarlierRail: Boolean = true, hasLaterRail: Boolean = true, hasRefresh: Boolean = false): GuideFocusIntent {
        // rowIndex is -1 when current.channelId matches no row. For a channel cell, Down then
        // lands on the first row, or on the footer when rows is empty because lastIndex is also
        // -1. Up finds no row and yields None.
        val rowIndex = rows.indexOfFirst { it.channelId == current.channelId }
        return when (current.zone) {
            GuideFocusZone.HeaderCategory -> when (direction) {
                GuideDirection.Right -> GuideFocusIntent.HeaderNow
                // Down from any of the first three header buttons focuses the first row's channel
                // cell, or gives None when the page has no rows.
                GuideDirection.Down -> rows.firstOrNull()?.let { GuideFocusIntent.Channel(it.channelId) } ?: GuideFocusIntent.None
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.HeaderNow -> when (direction) {
                GuideDirection.Left -> GuideFocusIntent.HeaderCategory
                GuideDirection.Right -> GuideFocusIntent.HeaderSearch
                GuideDirection.Down -> rows.firstOrNull()?.let { GuideFocusIntent.Channel(it.channelId) } ?: GuideFocusIntent.None
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.HeaderSearch -> when (direction) {
                GuideDirection.Left -> GuideFocusIntent.HeaderNow
                GuideDirection.Right -> GuideFocusIntent.HeaderBack
                GuideDirection.Down -> rows.firstOrNull()?.let { GuideFocusIntent.Channel(it.channelId) } ?: GuideFocusIntent.None
                GuideDirection.Up -> GuideFocusIntent.None
            }
            GuideFocusZone.HeaderBack -> when (direction) {
                GuideDirection.Left -> GuideFocusIntent.HeaderSearch
                // The refresh button is reachable only when hasRefresh is set; otherwise Right
                // stops at Back.
                GuideDirection.Right -> if (hasRefresh) GuideFocusIntent.HeaderRefresh else GuideFocusIntent.None
                // From Back and Refresh, Down goes to the first row's programme or empty slot at
                // the header's referenceMillis, not to its channel cell.
                GuideDirection.Down -> targetIntent(rows, 0, current.referenceMillis)
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.HeaderRefresh -> when (direction) {
                GuideDirection.Left -> GuideFocusIntent.HeaderBack
                GuideDirection.Down -> targetIntent(rows, 0, current.referenceMillis)
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.Channel -> when (direction) {
                // Right from a channel cell enters the earlier rail for that channel when the rail
                // exists, carrying referenceMillis so the grid can resume at the same time.
                GuideDirection.Right -> if (hasEarlierRail) current.channelId?.let { GuideFocusIntent.Earlier(it, current.referenceMillis) } ?: GuideFocusIntent.None else GuideFocusIntent.None
                // At the last row Down prefers NextPage, then PreviousPage, the same order
                // footer() uses below.
                GuideDirection.Down -> if (rowIndex == rows.lastIndex) if (hasNextPage) GuideFocusIntent.NextPage else if (hasPreviousPage) GuideFocusIntent.PreviousPage else GuideFocusIntent.None else rows.getOrNull(rowIndex + 1)?.let { GuideFocusIntent.Channel(it.channelId) } ?: GuideFocusIntent.None
                // Up from the first row returns to the Now button.
                GuideDirection.Up -> if (rowIndex == 0) GuideFocusIntent.HeaderNow else rows.getOrNull(rowIndex - 1)?.let { GuideFocusIntent.Channel(it.channelId) } ?: GuideFocusIntent.None
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.Earlier -> when (direction) {
                GuideDirection.Left -> current.channelId?.let { GuideFocusIntent.Channel(it) } ?: GuideFocusIntent.None
                // Leaving a rail toward the grid targets the programme at referenceMillis in the
                // same row.
                GuideDirection.Right -> targetIntent(rows, rowIndex, current.referenceMillis)
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.Later -> when (direction) {
                GuideDirection.Left -> targetIntent(rows, rowIndex, current.referenceMillis)
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.Programme, GuideFocusZone.Empty -> when (direction) {
                GuideDirection.Left -> horizontalLeft(current, rows.getOrNull(rowIndex), hasEarlierRail)
                GuideDirection.Right -> horizontalRight(current, rows.getOrNull(rowIndex), hasLaterRail)
                // Vertical moves keep referenceMillis, so focus lands on whichever programme
                // covers that time in the neighbouring row, not on the same list index.
                GuideDirection.Down -> if (rowIndex == rows.lastIndex) footer(hasPreviousPage, hasNextPage) else targetIntent(rows, rowIndex + 1, current.referenceMillis)
                GuideDirection.Up -> if (rowIndex == 0) GuideFocusIntent.HeaderNow else targetIntent(rows, rowIndex - 1, current.referenceMillis)
            }
            GuideFocusZone.PreviousPage -> when (direction) {
                GuideDirection.Right -> if (hasNextPage) GuideFocusIntent.NextPage else GuideFocusIntent.None
                // Up from a footer button restores footerReturn. When it is null or in a zone
                // intentFor does not handle, the result is None.
                GuideDirection.Up -> footerReturn?.let { intentFor(it) } ?: GuideFocusIntent.None
                else -> GuideFocusIntent.None
            }
            GuideFocusZone.NextPage -> when (direction) {
                GuideDirection.Left -> if (hasPreviousPage) GuideFocusIntent.PreviousPage else GuideFocusIntent.None
                GuideDirection.Up -> footerReturn?.let { intentFor(it) } ?: GuideFocusIntent.None
                else -> GuideFocusIntent.None
            }
        }
    }
    private fun footer(previous: Boolean, next: Boolean): GuideFocusIntent = if (next) GuideFocusIntent.NextPage else if (previous) GuideFocusIntent.PreviousPage else GuideFocusIntent.None

    private fun horizontalLeft(current: GuideFocusNode, row: LiveGuideRow?, hasEarlierRail: Boolean): GuideFocusIntent {
        // A node without a channel has no row to move within.
        val channelId = current.channelId ?: return GuideFocusIntent.None
        // Empty slots, and rows no longer on the page, have no programme neighbours, so Left goes
        // straight to the earlier rail.
        if (current.zone == GuideFocusZone.Empty || row == null) return if (hasEarlierRail) GuideFocusIntent.Earlier(channelId, current.referenceMillis) else GuideFocusIntent.None
        // If programmeId is not in the row, index is -1 and getOrNull(-2) is null, so focus falls
        // to the earlier rail.
        val index = row.programmes.indexOfFirst { it.id == current.programmeId }
        val previous = row.programmes.getOrNull(index - 1)
        // The new reference time becomes the neighbour's startMillis, so a later vertical move
        // aligns to that programme.
        return previous?.let { GuideFocusIntent.Programme(channelId, it.id, it.startMillis) }
            ?: if (hasEarlierRail) GuideFocusIntent.Earlier(channelId, current.referenceMillis) else GuideFocusIntent.None
    }

    private fun horizontalRight(current: GuideFocusNode, row: LiveGuideRow?, hasLaterRail: Boolean): GuideFocusIntent {
        val channelId = current.channelId ?: return GuideFocusIntent.None
        if (current.zone == GuideFocusZone.Empty || row == null) return if (hasLaterRail) GuideFocusIntent.Later(channelId, current.referenceMillis) else GuideFocusIntent.None
        // For an unknown programmeId, index -1 makes getOrNull(0) pick the first programme in the
        // row.
        val index = row.programmes.indexOfFirst { it.id == current.programmeId }
        val next = row.programmes.getOrNull(index + 1)
        return next?.let { GuideFocusIntent.Programme(channelId, it.id, it.startMillis) }
            ?: if (hasLaterRail) GuideFocusIntent.Later(channelId, current.referenceMillis) else GuideFocusIntent.None
    }

    // Focuses the programme in the row at referenceMillis, or the empty slot when there is none.
    private fun targetIntent(rows: List<LiveGuideRow>, index: Int, referenceMillis: Long): GuideFocusIntent {
        // An out-of-range index, such as rowIndex + 1 past the end, yields None.
        val row = rows.getOrNull(index) ?: return GuideFocusIntent.None
        val target = LiveGuideGridNavigator.inRow(row, referenceMillis)
        val programmeId = target.programmeId
        // A null programmeId from the navigator means no programme is chosen, so focus goes to an
        // empty slot carrying the same time.
        return if (programmeId == null) {
            GuideFocusIntent.Empty(row.channelId, referenceMillis)
        } else {
            GuideFocusIntent.Programme(row.channelId, programmeId, referenceMillis)
        }
    }

    /**
     * Only four zones can be restored from a stored node. Header buttons other than Category, the
     * rails and the footer buttons map to None, as do nodes missing a channel or programme id.
     */
    private fun intentFor(node: GuideFocusNode): GuideFocusIntent = when (node.zone) {
        GuideFocusZone.HeaderCategory -> GuideFocusIntent.HeaderCategory
        GuideFocusZone.Channel -> node.channelId?.let { GuideFocusIntent.Channel(it) } ?: GuideFocusIntent.None
        GuideFocusZone.Programme -> node.channelId?.let { channelId -> node.programmeId?.let { GuideFocusIntent.Programme(channelId, it, node.referenceMillis) } } ?: GuideFocusIntent.None
        GuideFocusZone.Empty -> node.channelId?.let { GuideFocusIntent.Empty(it, node.referenceMillis) } ?: GuideFocusIntent.None
        else -> GuideFocusIntent.None
    }
}

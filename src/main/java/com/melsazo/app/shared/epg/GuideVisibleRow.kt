/*
 * Placement of one laid-out row: its list index, start offset and extent, in the same units as the
 * viewport bounds.
 */
package com.melsazo.app.shared.epg

data class GuideVisibleRow(
    val index: Int,
    val offset: Int,
    val size: Int,
)

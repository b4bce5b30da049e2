/*
 * Pairs an EPG state with an optional last-update time and match and programme counts that default
 * to zero.
 */
package com.melsazo.app.shared.epg

/**
 * toString leaves out lastUpdatedMillis.
 */
data class LiveEpgSnapshot(val state: LiveEpgState, val lastUpdatedMillis: Long? = null, val exact: Int = 0, val fallback: Int = 0, val unmatched: Int = 0, val ambiguous: Int = 0, val programmes: Int = 0) { override fun toString(): String = "LiveEpgSnapshot(state=$state, exact=$exact, fallback=$fallback, unmatched=$unmatched, ambiguous=$ambiguous, programmes=$programmes)" }

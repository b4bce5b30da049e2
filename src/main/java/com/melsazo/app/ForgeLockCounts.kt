/*
 * Holds row counts per filter; get returns the count matching the given ForgeLockFilter.
 */
package com.melsazo.app

/** Row counts per filter. */
data class ForgeLockCounts(val all: Int, val locked: Int, val unlocked: Int) {
    /**
     * A new filter value won't compile until it gets a branch here.
     */
    fun get(filter: ForgeLockFilter): Int = when (filter) {
        ForgeLockFilter.All -> all
        ForgeLockFilter.Locked -> locked
        ForgeLockFilter.Unlocked -> unlocked
    }
}

/*
 * Wraps closing the EPG search as a no-argument function object that hands its two held states to
 * closeEpgSearch on each call.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class EpgSearchCloseAction(
    private val epgSearchActionJobState: MutableState<Job>,
    private val epgSearchOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeEpgSearch(epgSearchActionJobState, epgSearchOpenState)
    }
}

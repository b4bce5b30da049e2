package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import kotlinx.coroutines.delay

// Refreshes the EPG of the visible channels once a minute; every listed channel gets an entry, even without data.
internal suspend fun zapEpgRefreshLoop(
    list: List<LiveChannelId>,
    latestLookup: State<((suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)?)>,
    visibleEpg: MutableState<Map<LiveChannelId, LiveEpgChannelUi?>>,
    clock: MutableState<Long>,
) {
    // With no channels the loop never starts, so visibleEpg and clock keep their previous values.
    if (list.isEmpty()) return
    while (true) {
        // A missing lookup counts as no data; the loop ends only when its coroutine is cancelled.
        val fresh = latestLookup.value?.invoke(list).orEmpty()
        visibleEpg.value = list.associateWith { fresh[it] }
        clock.value = System.currentTimeMillis()
        delay(60_000)
    }
}

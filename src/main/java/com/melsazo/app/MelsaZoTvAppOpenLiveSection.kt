/*
 * Publishes a newly loaded live EPG snapshot into Compose state so that readers of that state
 * recompose with it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgSnapshot

internal suspend fun applyOpenLiveSectionSnapshot(
    epgSnapshotDelegate: MutableState<LiveEpgSnapshot?>,
    snapshot: LiveEpgSnapshot,
) {
    epgSnapshotDelegate.value = snapshot
}

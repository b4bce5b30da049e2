/*
 * Renders one playback track as a full-width button in a lazy list that may hold fixed entries
 * before the tracks. invoke merges the scope and index change flags, skips when the composer
 * allows it, and otherwise builds a ForgeTvButton for items[index]. The button's click is a
 * TrackSelectAction remembered per onSelect and track. The initial focus requester goes only to
 * the entry whose overall position matches initialIndex.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.melsazo.app.shared.presentation.playback.PlaybackTrack

internal class TrackItemContent(
    private val items: List<PlaybackTrack>,
    private val fixedItems: Int,
    private val onSelect: (PlaybackTrack) -> Unit,
    private val initialIndex: Int,
    private val initialFocus: FocusRequester
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        @Suppress("NAME_SHADOWING") var changed = changed
        composer.sourceInformation("CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Record whether scope and index changed, unless the caller already knows.
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // A skipped body keeps its earlier output; masked flags equal to 0x92 mean neither scope
        // nor index requires a re-run.
        if (!composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(2039820996, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        }
        // Throws for an index outside items.
        val track = items[index]
        run {
            composer.startReplaceGroup(212696697)
            composer.sourceInformation("CN(index,track)*914@37117L19,912@36968L644:OnDemandPlayerTvUi.kt#ap3f6y")
            // Position in the whole list, counting the fixed entries before the tracks.
            val itemIndex = fixedItems + index
            ForgeTvButton(
                label = (if (track.selected) "✓ " else "") + track.label,
                onClick = remember(onSelect, track) {
                    TrackSelectAction(onSelect, track)
                },
                modifier = Modifier.fillMaxWidth()
                    .then(if (initialIndex == itemIndex) Modifier.focusRequester(initialFocus) else Modifier),
                selected = track.selected,
                enabled = track.supported,
                strongFocus = true,
                focusedScale = 1f
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

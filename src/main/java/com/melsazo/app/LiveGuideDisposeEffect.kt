/*
 * Tears down the live guide. On dispose it stops any running guide motion, saves the scroll and
 * focus position, clears the focus registry and bumps the registry version. The saved snapshot
 * holds the list's first visible item index and its scroll offset, the focused node, and the
 * horizontal timeline offset rounded to whole pixels. Restoring the guide later from this snapshot
 * is left to whoever receives saveSnapshot.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusRegistry

import kotlinx.coroutines.Job

import kotlin.math.roundToInt

private class LiveGuideDisposeEffect(
    private val saveSnapshot: (GuideScrollSnapshot) -> Unit,
    private val listState: LazyListState,
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
    private val focusRegistry: GuideFocusRegistry<FocusRequester>,
    private val guideMotionJob: MutableState<Job?>,
    private val focused: MutableState<GuideFocusNode>,
    private val registryVersion: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelled first, so a running motion job does not keep driving the offset after the
        // guide is gone.
        guideMotionJob.value?.cancel()
        saveSnapshot(
            GuideScrollSnapshot(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                focused.value,
                horizontalOffset.value.roundToInt(),
            ),
        )
        // Cleared after the snapshot is saved; the snapshot keeps only the focused node, not the
        // requesters.
        focusRegistry.clear()
        // Bumped so anything reading the version sees that the registry was emptied.
        registryVersion.intValue = registryVersion.intValue + 1
    }
}

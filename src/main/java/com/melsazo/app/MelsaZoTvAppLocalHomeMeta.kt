/*
 * Computes the home-item metadata map that a Compose produceState scope publishes. It reads the
 * current home state and visibility from Compose state holders and leaves the actual lookup to
 * resolveHomeMetadata on the metadata store.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.home.resolveHomeMetadata

// Metadata is only resolved while the home screen is ready and visible.
internal suspend fun loadLocalHomeMeta(
    scope: ProduceStateScope<Map<String, HomeItemMeta>>,
    mediaMetadata: MediaMetadataStore?,
    homeStateDelegate: State<HomeState?>,
    homeVisibleDelegate: MutableState<Boolean>,
) {
    scope.value =
        when (val home = homeStateDelegate.value) {
            is HomeState.Ready ->
                if (homeVisibleDelegate.value) {
                    // A missing metadata store gives the same empty map as a hidden or non-ready
                    // home.
                    mediaMetadata?.resolveHomeMetadata(home) ?: emptyMap()
                } else {
                    emptyMap()
                }

            else -> emptyMap()
        }
}

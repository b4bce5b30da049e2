package com.melsazo.app

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.melsazo.app.shared.presentation.home.HomeState

internal suspend fun awaitHomeInitialized(
    homeState: State<HomeState>,
    latestHomeInitialized: State<() -> Unit>,
) {
    // While home is still loading, returns without calling the callback.
    if (homeState.value != HomeState.Loading) {
        // Wait for the next frame so the initialized home content has been composed.
        withFrameNanos { }
        latestHomeInitialized.value()
    }
}

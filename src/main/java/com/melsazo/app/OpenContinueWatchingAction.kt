/*
 * No-argument click action that passes its stored continue-watching item to onOpenContinueWatching
 * on each call.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem

internal class OpenContinueWatchingAction(
    private val callbacks: ForgeCinematicHomeCallbacks,
    private val item: HomeContinueWatchingItem
) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenContinueWatching(item)
    }
}

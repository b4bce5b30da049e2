package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the registered [observer] from [lifecycle], if any, when the effect is disposed. */
class ForgeParentalLeaveDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, disposal does nothing.
        lifecycle?.removeObserver(observer)
    }
}

/*
 * Disposable effect result whose dispose does nothing, so no cleanup runs on disposal.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult

internal class ProgressBarDisposable : DisposableEffectResult {

    override fun dispose() { }
}

/*
 * Adds one to a shared registry version counter on every invocation.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState

private class EmptyRequesterAction(
    private val registryVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        registryVersion.intValue += 1
    }
}

/*
 * Increments the shared registry version by one, so anything reading that state sees a new value.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState

private class EmptyRegistryBump(
    private val registryVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        registryVersion.intValue = registryVersion.intValue + 1
    }
}

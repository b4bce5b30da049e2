/*
 * Increments registryVersion by one on each call, so composables that read it recompose.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState

internal class RegistryVersionBump(
    private val registryVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        registryVersion.intValue = registryVersion.intValue + 1
    }
}

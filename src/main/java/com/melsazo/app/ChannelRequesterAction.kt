/*
 * Adds one to a shared registry version counter each time it is invoked.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState

private class ChannelRequesterAction(
    private val registryVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        registryVersion.intValue += 1
    }
}

/*
 * Suspend function that returns its allowGlobalFallback argument unchanged.
 */
package com.melsazo.app

internal class GuideCategorySelectorSuspendIdentity : suspend (Boolean) -> Boolean {
    override suspend fun invoke(allowGlobalFallback: Boolean): Boolean = allowGlobalFallback
}

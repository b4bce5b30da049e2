/*
 * Suspending identity function: returns its Boolean argument unchanged, with no side effects.
 */
package com.melsazo.app

internal class PassThroughBoolean : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean {
        return value
    }
}

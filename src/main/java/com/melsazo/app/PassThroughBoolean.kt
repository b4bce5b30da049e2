package com.melsazo.app

/**
 * Suspending identity function: returns its argument unchanged.
 */
internal class PassThroughBoolean : suspend (Boolean) -> Boolean {
    override suspend fun invoke(p1: Boolean): Boolean {
        return p1
    }
}

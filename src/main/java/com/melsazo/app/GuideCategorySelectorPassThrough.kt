/*
 * Suspending selector that returns its Boolean argument unchanged and does nothing else.
 */
package com.melsazo.app

internal class GuideCategorySelectorPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}

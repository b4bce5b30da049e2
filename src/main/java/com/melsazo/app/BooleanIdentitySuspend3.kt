/*
 * Suspendable Boolean identity: invoke returns whatever value it receives, unchanged.
 */
package com.melsazo.app

private class BooleanIdentitySuspend3 : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}

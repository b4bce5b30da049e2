/*
 * Exposes the system wall-clock time in epoch milliseconds as () -> Long.
 */
package com.melsazo.app

private object CurrentTime6 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Returns wall-clock epoch milliseconds on each call, typed as () -> Long.
 */
package com.melsazo.app

private object CurrentTime5 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

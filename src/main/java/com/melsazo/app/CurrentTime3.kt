/*
 * Gives current wall-clock time in epoch milliseconds as () -> Long.
 */
package com.melsazo.app

private object CurrentTime3 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Wall-clock epoch milliseconds exposed as a plain () -> Long function.
 */
package com.melsazo.app

private object CurrentTime2 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

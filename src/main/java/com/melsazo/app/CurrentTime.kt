/*
 * Supplies wall-clock epoch milliseconds through the () -> Long function type.
 */
package com.melsazo.app

private object CurrentTime : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

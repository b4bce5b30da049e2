/*
 * Each invocation reads wall-clock epoch milliseconds; usable wherever () -> Long is expected.
 */
package com.melsazo.app

private object CurrentTime7 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Supplies system wall-clock milliseconds since epoch via the () -> Long type.
 */
package com.melsazo.app

private object CurrentTime4 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Returns the given Boolean unchanged; the body itself never suspends.
 */
package com.melsazo.app

private suspend fun keepBooleanAgain(value: Boolean): Boolean {
    return value
}

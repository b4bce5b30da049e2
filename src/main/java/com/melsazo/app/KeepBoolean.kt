/*
 * Returns the given Boolean unchanged; the body itself never suspends.
 */
package com.melsazo.app

private suspend fun keepBoolean(value: Boolean): Boolean {
    return value
}

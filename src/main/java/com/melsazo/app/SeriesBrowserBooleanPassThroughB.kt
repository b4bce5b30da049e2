/*
 * Same as the other pass-through: returns the given Boolean unchanged.
 */
package com.melsazo.app

private class SeriesBrowserBooleanPassThroughB : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean) = value
}

/*
 * Ignores its argument and always returns null, whatever is passed.
 */
package com.melsazo.app

private object SeriesNullItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}

/*
 * Returns null for any item, so no key is supplied.
 */
package com.melsazo.app

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}

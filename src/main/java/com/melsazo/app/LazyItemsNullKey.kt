/*
 * Key function that gives null for every value.
 */
package com.melsazo.app

object LazyItemsNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

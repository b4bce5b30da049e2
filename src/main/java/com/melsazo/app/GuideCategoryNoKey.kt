/*
 * Key function that returns null for whatever item it is given.
 */
package com.melsazo.app

internal object GuideCategoryNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

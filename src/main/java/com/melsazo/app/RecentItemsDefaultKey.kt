/*
 * Key function that yields null for any item given.
 */
package com.melsazo.app

internal object RecentItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

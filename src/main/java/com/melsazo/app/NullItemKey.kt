/*
 * Item key function that returns null for any item passed in.
 */
package com.melsazo.app

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

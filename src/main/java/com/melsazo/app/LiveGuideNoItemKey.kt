/*
 * A key function that returns null for every item it is given.
 */
package com.melsazo.app

private object LiveGuideNoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

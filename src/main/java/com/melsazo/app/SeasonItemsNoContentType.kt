/*
 * Content-type function that ignores its item and always returns null.
 */
package com.melsazo.app

private object SeasonItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Void? = null
}

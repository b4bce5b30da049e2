/*
 * Returns null for any item, giving every item the same content type.
 */
package com.melsazo.app

object GuideCategoryNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

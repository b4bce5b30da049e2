/*
 * Turns an index into the content type of that list item.
 */
package com.melsazo.app

private class ContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item content type lambda to an index-based lookup over a fixed list.
 */
package com.melsazo.app

class GuideCategoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

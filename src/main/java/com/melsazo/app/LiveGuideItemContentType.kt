/*
 * Maps a list index to the content type of the item at that index.
 */
package com.melsazo.app

private class LiveGuideItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws rather than returning a type.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}

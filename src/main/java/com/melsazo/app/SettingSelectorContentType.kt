/*
 * Gives every row a null content type after reading items at that index.
 */
package com.melsazo.app

class SettingSelectorContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Pull-style cursor: check hasNext, call next, then read the current event's name, attributes or
 * text.
 */
package com.melsazo.app.shared.epg

internal interface EpgXmlEventReader {
    fun hasNext(): Boolean

    fun next()

    val event: EpgXmlEvent

    val localName: String?

    val depth: Int

    fun attribute(name: String): String?

    val text: String?

    fun close()
}

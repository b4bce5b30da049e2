/*
 * Adapts an Android XmlPullParser to EpgXmlEventReader by mapping its event codes to EpgXmlEvent
 * values and exposing the current element's name, text, depth and attributes. Callers read these
 * properties for the parser's current position, then call next() to advance until hasNext() turns
 * false at END_DOCUMENT.
 */
package com.melsazo.app.shared.epg

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class AndroidPullEventReader(
    private val delegate: XmlPullParser
) : EpgXmlEventReader {
    override val event: EpgXmlEvent
        get() = when (delegate.eventType) {
            XmlPullParser.START_DOCUMENT -> EpgXmlEvent.START_DOCUMENT
            XmlPullParser.END_DOCUMENT -> EpgXmlEvent.END_DOCUMENT
            XmlPullParser.START_TAG -> EpgXmlEvent.START_ELEMENT
            XmlPullParser.END_TAG -> EpgXmlEvent.END_ELEMENT
            // Entity references are reported as ordinary text rather than as a separate event.
            XmlPullParser.TEXT,
            XmlPullParser.ENTITY_REF -> EpgXmlEvent.TEXT
            XmlPullParser.CDSECT -> EpgXmlEvent.CDATA
            else -> EpgXmlEvent.OTHER
        }

    override val localName: String
        get() = delegate.name.orEmpty()

    override val text: String
        get() = delegate.text.orEmpty()

    override val depth: Int
        get() = delegate.depth

    /**
     * Scans attributes in order and returns the first value whose name matches and is non-null, or
     * null if none does.
     */
    override fun attribute(name: String): String? {
        repeat(delegate.attributeCount) { index ->
            if (delegate.getAttributeName(index) == name) {
                delegate.getAttributeValue(index)?.let { return it }
            }
        }
        return null
    }

    override fun hasNext(): Boolean = delegate.eventType != XmlPullParser.END_DOCUMENT

    override fun next() {
        val nextEvent = delegate.next()
        // Reaching END_DOCUMENT while depth is above zero means elements were left unclosed, so
        // this is raised as a parse error instead of ending normally.
        if (nextEvent == XmlPullParser.END_DOCUMENT && delegate.depth != 0) {
            throw XmlPullParserException("Unexpected end of XML inside an element")
        }
    }

    override fun close() = Unit
}

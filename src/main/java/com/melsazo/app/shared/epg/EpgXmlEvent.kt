/*
 * Platform-neutral event kinds that EpgXmlEventReader reports through event.
 */
package com.melsazo.app.shared.epg

internal enum class EpgXmlEvent {
    START_DOCUMENT,
    START_ELEMENT,
    END_ELEMENT,
    TEXT,
    CDATA,
    END_DOCUMENT,
    OTHER,
}

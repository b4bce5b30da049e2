/*
 * Holds default caps on channels, programmes, text length, per-item lists and XML nesting depth.
 */
package com.melsazo.app.shared.epg

data class XmltvParserLimits(
    val maxChannels: Int = 50_000,
    val maxProgrammes: Int = 300_000,
    val maxTextLength: Int = 4_096,
    val maxDisplayNamesPerChannel: Int = 8,
    val maxCategoriesPerProgramme: Int = 16,
    val maxXmlDepth: Int = 64,
)

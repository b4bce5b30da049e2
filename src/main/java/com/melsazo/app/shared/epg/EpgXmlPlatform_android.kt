/*
 * Feeds chunked input through a reader into Android's pull parser, exposed as EpgXmlEventReader.
 */
package com.melsazo.app.shared.epg

import android.util.Xml
import org.xmlpull.v1.XmlPullParser

internal fun openEpgXmlReader(input: EpgXmlInput): EpgXmlEventReader {
    val parser = Xml.newPullParser()
    // setFeature throws on parsers lacking the feature, so failure is ignored.
    runCatching {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
    }
    parser.setInput(AndroidChunkReader(input))
    return AndroidPullEventReader(parser)
}

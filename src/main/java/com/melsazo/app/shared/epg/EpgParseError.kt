/*
 * Three kinds of parse failure, each carrying a fixed message meant for display instead of
 * internal detail.
 */
package com.melsazo.app.shared.epg

enum class EpgParseError(val userMessage: String) {
    MALFORMED_XML("The programme guide could not be read."),
    LIMIT_EXCEEDED("The programme guide is too large to process safely."),
    CONSUMER_FAILED("The programme guide could not be processed."),
}

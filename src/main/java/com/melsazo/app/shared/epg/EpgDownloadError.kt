/*
 * Names each way a programme guide update can fail, from network and TLS problems through size,
 * compression and XML errors, each paired with a fixed message for the user.
 */
package com.melsazo.app.shared.epg

enum class EpgDownloadError(val userMessage: String) {
    HTTP("The programme guide server returned an unexpected response."),
    TIMEOUT("The programme guide download took too long."),
    NETWORK("The programme guide server could not be reached."),
    TLS("A secure connection could not be verified."),
    /**
     * Covers the size of the download itself, while DECOMPRESSED_LIMIT covers the size after
     * expansion.
     */
    TRANSPORT_LIMIT("The programme guide download is too large."),
    DECOMPRESSED_LIMIT("The programme guide expands beyond the safe limit."),
    UNSUPPORTED_COMPRESSION("The programme guide uses unsupported compression."),
    INVALID_COMPRESSION("The programme guide compression is invalid."),
    XML("The programme guide could not be read."),
    LIMIT("The programme guide is too large to process safely."),
    GENERIC("The programme guide could not be updated."),
    /**
     * Means the guide was read but yielded no programmes.
     */
    EMPTY("The programme guide contained no programmes.")
}

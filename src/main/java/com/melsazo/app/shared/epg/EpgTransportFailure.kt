/*
 * Singleton failures that subclass IllegalStateException, so Reader code can throw them and
 * callers can match them by type.
 */
package com.melsazo.app.shared.epg

sealed class EpgTransportFailure private constructor() : IllegalStateException() {

    data object DecompressedLimit : EpgTransportFailure()

    data object TransportLimit : EpgTransportFailure()

    data object InvalidCompression : EpgTransportFailure()

    data object ParserTextLimit : EpgTransportFailure()
}

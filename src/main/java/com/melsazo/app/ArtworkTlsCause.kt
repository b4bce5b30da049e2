/*
 * Kinds of TLS failure that ArtworkTlsDetail prints as its tls field.
 */
package com.melsazo.app

enum class ArtworkTlsCause {
    CertificateExpired, CertificateNotYetValid, InvalidChain, UnknownCa,
    CertificateRejected, HostnameMismatch, Handshake, ProtocolVersion,
    BadRecordVersion, Other,
}

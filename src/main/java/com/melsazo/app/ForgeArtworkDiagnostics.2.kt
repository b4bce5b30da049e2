/*
 * Classifies artwork-load failures into coarse failure kinds and detailed TLS causes, and reduces
 * MIME strings and exception class names to fixed allow-listed values. artworkFailureKind walks
 * the cause chain and returns the first typed network category it meets, otherwise falling back to
 * decode, I/O or request. artworkTlsDetail walks the chain once, collecting class names, the most
 * specific certificate cause, a message-token cause and a certificate count, using certPathCause
 * and tokenCause as helpers. Both walks share the same step bound.
 */
package com.melsazo.app

import android.os.Build
import coil3.network.HttpException
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXReason
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Exception simple names allowed into the TLS detail's name list; any other class name is recorded
 * as "Other".
 */
private val safeExceptionNames: Set<String> = setOf(
    "SSLException",
    "SSLHandshakeException",
    "SSLPeerUnverifiedException",
    "SSLProtocolException",
    "SSLKeyException",
    "CertificateException",
    "CertificateExpiredException",
    "CertificateNotYetValidException",
    "CertPathValidatorException",
    "CertPathBuilderException",
    "IOException",
    "SocketException",
    "EOFException",
    "ConnectException",
    "SocketTimeoutException",
    "IllegalStateException",
)

// Message-only tokens for TLS failures that have no typed exception subclass.
private val protocolVersionTokens: List<String> = listOf(
    "TLSV1_ALERT_PROTOCOL_VERSION",
    "UNSUPPORTED_PROTOCOL",
)

/**
 * These tokens map to the generic Handshake cause and are checked only after the protocol-version
 * and WRONG_VERSION_NUMBER tokens.
 */
private val handshakeTokens: List<String> = listOf(
    "SSLV3_ALERT_HANDSHAKE_FAILURE",
    "NO_CIPHERS_AVAILABLE",
    "NO_SHARED_CIPHER",
)

// AOSP PKIX message prefix for an untrusted root.
private const val AndroidNoTrustAnchor: String = "Trust anchor for certification path not found"

/**
 * Upper bound on how many throwables either chain walk inspects, so a very deep or cyclic cause
 * chain stops after eight entries.
 */
private const val chainWalkBound: Int = 8

/**
 * Branch order decides the result: an IOException wrapping an SSLHandshakeException gets no match
 * at depth 0 and then returns Tls at depth 1, because SSLException is tested before any plain
 * IOException fallback.
 */
fun artworkFailureKind(error: Throwable, decoding: Boolean): ArtworkFailure {
    // Distinguish the structured SSL family ahead of the generic IOException
    // bucket (SSLException extends IOException).
    var current: Throwable? = error
    var depth = 0
    while (depth < chainWalkBound && current != null) {
        when (current) {
            is CancellationException -> return ArtworkFailure.Cancelled
            is HttpException -> return ArtworkFailure.Http
            is SocketTimeoutException -> return ArtworkFailure.Timeout
            // TLS before generic IOException: handshake failures carry the SSL
            // family, not a socket IOException.
            is SSLException -> return ArtworkFailure.Tls
            is UnknownHostException -> return ArtworkFailure.Dns
            is UnknownServiceException -> return ArtworkFailure.NetworkPolicy
            is ProtocolException -> return ArtworkFailure.Protocol
            else -> Unit
        }
        current = current.cause
        depth++
    }
    // Decode applies only when no typed network cause was found within the bound.
    if (decoding) return ArtworkFailure.Decode
    // Only the top-level error is tested here, so an IOException that appears just as a deeper
    // cause yields Request.
    return if (error is IOException) ArtworkFailure.Io else ArtworkFailure.Request
}

/**
 * Drops parameters after ';', then trims and lowercases before matching; for example "Image/PNG;
 * charset=x" gives "image/png", null or blank gives "unknown", and any unlisted type gives
 * "other".
 */
fun safeArtworkMime(raw: String?): String = when (raw?.substringBefore(';')?.trim()?.lowercase()) {
    null -> "unknown"
    "text/html" -> "text/html"
    "text/plain" -> "text/plain"
    "application/json" -> "application/json"
    "application/octet-stream" -> "application/octet-stream"
    "image/png" -> "image/png"
    "image/jpeg" -> "image/jpeg"
    "image/webp" -> "image/webp"
    "image/gif" -> "image/gif"
    "image/bmp" -> "image/bmp"
    "image/svg+xml" -> "image/svg+xml"
    "image/heic" -> "image/heic"
    "image/heif" -> "image/heif"
    "image/avif" -> "image/avif"
    "image/tiff" -> "image/tiff"
    "image/x-icon" -> "image/x-icon"
    "" -> "unknown"
    else -> "other"
}

/**
 * The reasonApi flag gates the use of CertPathValidatorException.reason, and its default is true
 * only on SDK N or newer.
 */
fun artworkTlsDetail(error: Throwable, reasonApi: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N): ArtworkTlsDetail {
    var cause: ArtworkTlsCause? = null
    // The handshake subclass is the most generic disposition and must never
    // overwrite a more specific cause found deeper on the chain.
    var sawHandshake = false
    var certificateCount: Int? = null
    var tokenCause: ArtworkTlsCause? = null
    val names = ArrayList<String>()
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    // The walk stops at the end of the chain, after eight names, or when a throwable repeats and
    // seen.add returns false.
    while (current != null && names.size < chainWalkBound && seen.add(current)) {
        val name = current.javaClass.simpleName
        names.add(if (name in safeExceptionNames) name else "Other")
        val specific = when (current) {
            is CertificateExpiredException -> ArtworkTlsCause.CertificateExpired
            is CertificateNotYetValidException -> ArtworkTlsCause.CertificateNotYetValid
            is SSLPeerUnverifiedException -> ArtworkTlsCause.HostnameMismatch
            // Its reason discriminates expiry and unknown CA.
            is CertPathValidatorException -> {
                val validator = current
                // This is null if the path is absent or reading it throws, and a later
                // CertPathValidatorException on the chain overwrites it.
                certificateCount = runCatching { validator.certPath?.certificates?.size }.getOrNull()
                certPathCause(validator, reasonApi)
            }
            is CertificateException -> ArtworkTlsCause.CertificateRejected
            else -> null
        }
        // The first specific cause sticks, except that CertificateRejected can be replaced deeper
        // down; for example, a CertificateException wrapping a CertificateExpiredException first
        // sets Rejected and then Expired.
        if (specific != null && (cause == null || cause == ArtworkTlsCause.CertificateRejected)) {
            cause = specific
        }
        if (current is SSLHandshakeException) sawHandshake = true
        // Each SSLException is tried until one message yields a token cause, and that first hit is
        // kept.
        if (current is SSLException && tokenCause == null) tokenCause = tokenCause(current.message)
        current = current.cause
    }
    // Priority order is: typed cause, then message token, then the handshake flag, then Other.
    val resolved = cause ?: when {
        tokenCause != null -> tokenCause
        sawHandshake -> ArtworkTlsCause.Handshake
        else -> ArtworkTlsCause.Other
    }
    return ArtworkTlsDetail(resolved, certificateCount, names)
}

/**
 * When reasonApi is set, a decisive reason returns at once, and any unlisted reason becomes
 * InvalidChain. Otherwise the check falls back to the direct cause type, then the message prefix,
 * then CertificateRejected.
 */
private fun certPathCause(error: CertPathValidatorException, reasonApi: Boolean): ArtworkTlsCause {
    if (reasonApi) {
        when (error.reason) {
            CertPathValidatorException.BasicReason.EXPIRED -> return ArtworkTlsCause.CertificateExpired
            CertPathValidatorException.BasicReason.NOT_YET_VALID -> return ArtworkTlsCause.CertificateNotYetValid
            PKIXReason.NO_TRUST_ANCHOR -> return ArtworkTlsCause.UnknownCa
            // UNSPECIFIED and a null reason fall through to the message and
            // cause checks below.
            CertPathValidatorException.BasicReason.UNSPECIFIED, null -> Unit
            else -> return ArtworkTlsCause.InvalidChain
        }
    }
    // Only the direct cause is inspected, not the rest of the chain.
    if (error.cause is CertificateExpiredException) return ArtworkTlsCause.CertificateExpired
    if (error.cause is CertificateNotYetValidException) return ArtworkTlsCause.CertificateNotYetValid
    // Message fallback for an untrusted root when no typed reason decided it.
    if (error.message?.startsWith(AndroidNoTrustAnchor) == true) return ArtworkTlsCause.UnknownCa
    return ArtworkTlsCause.CertificateRejected
}

/**
 * The token families are checked in order; a message containing both "UNSUPPORTED_PROTOCOL" and
 * "NO_SHARED_CIPHER" yields ProtocolVersion.
 */
private fun tokenCause(message: String?): ArtworkTlsCause? {
    val text = message ?: return null
    if (protocolVersionTokens.any { it in text }) return ArtworkTlsCause.ProtocolVersion
    if ("WRONG_VERSION_NUMBER" in text) return ArtworkTlsCause.BadRecordVersion
    if (handshakeTokens.any { it in text }) return ArtworkTlsCause.Handshake
    return null
}

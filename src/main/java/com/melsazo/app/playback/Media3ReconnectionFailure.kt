/*
 * Maps a Media3 playback error, given as an error code plus its cause chain, to a
 * ReconnectionFailure kind and, for retryable HTTP responses, a Retry-After delay in milliseconds.
 * The checks run in a fixed order and the first match wins: revocation and fixed codes first, then
 * TLS or certificate causes, cancellation, HTTP response status, and finally the error code. A
 * generic I/O code is first resolved to the reason of the first DataSourceException in the chain.
 * Cause chains are walked at most 16 throwables deep, so a cyclic chain still ends.
 */
package com.melsazo.app.playback

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.HttpDataSource
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * Passes only error.cause as the chain, so the PlaybackException itself is never matched against
 * the exception types checked below.
 */
internal fun classifyMedia3ReconnectionFailure(
    error: PlaybackException,
    wallClockMs: Long,
    authorizationRevoked: Boolean = false,
): ReconnectionFailure = classifyMedia3ReconnectionFailure(
    errorCode = error.errorCode,
    cause = error.cause,
    wallClockMs = wallClockMs,
    authorizationRevoked = authorizationRevoked,
)

/**
 * Counts the receiver itself plus up to 15 causes. Any InvalidResponseCodeException matches
 * whatever its status, so a 503 counts here even though the classifier treats it as recoverable.
 */
internal fun Throwable.hasKnownPermanentTransportCause(): Boolean =
    generateSequence(this) { it.cause }.take(16).any { cause ->
        cause is SSLException
            || cause is CertificateException
            || cause is HttpDataSource.InvalidResponseCodeException
            || (cause is DataSourceException
                && cause.reason == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED)
    }

internal fun classifyMedia3ReconnectionFailure(
    errorCode: Int,
    cause: Throwable?,
    wallClockMs: Long,
    authorizationRevoked: Boolean = false,
): ReconnectionFailure {
    // The revocation flag outranks every other check, so a revoked session with a cancelled or
    // timed-out cause still reports AuthorizationRevoked.
    if (authorizationRevoked || errorCode == -105) {
        return ReconnectionFailure(ReconnectionFailureKind.AuthorizationRevoked)
    }
    if (errorCode == -104
        || errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
    ) {
        return ReconnectionFailure(kind = ReconnectionFailureKind.Permanent)
    }

    val causes = generateSequence(cause) { it.cause }.take(16).toList()
    // TLS and certificate failures are checked before cancellation, so an SSLException wrapped
    // around an interruption is still Permanent.
    if (causes.any { it is SSLException || it is CertificateException }) {
        return ReconnectionFailure(kind = ReconnectionFailureKind.Permanent)
    }
    // SocketTimeoutException is a subclass of InterruptedIOException, so it is excluded here and
    // reaches the Timeout branch instead of Cancellation.
    if (causes.any { current ->
            current is CancellationException
                || current is InterruptedException
                || current is InterruptedIOException && current !is SocketTimeoutException
        }
    ) {
        return ReconnectionFailure(kind = ReconnectionFailureKind.Cancellation)
    }

    // The first response exception found is the one nearest the top of the chain.
    val responseCause = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
    if (responseCause != null) {
        // A body naming a connection limit overrides the status, so a 503 whose body says "too
        // many connections" is Permanent and not retried.
        if (responseCause.explicitConnectionLimit()) {
            return ReconnectionFailure(ReconnectionFailureKind.Permanent)
        }
        // For example 429 gives RecoverableHttp, 403 gives HttpUnauthorized, 410 gives
        // MediaNotFound, and 400 falls through to Permanent.
        val kind = when (responseCause.responseCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN,
            -> ReconnectionFailureKind.HttpUnauthorized
            HttpURLConnection.HTTP_BAD_GATEWAY,
            HttpURLConnection.HTTP_UNAVAILABLE,
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
            HTTP_CLIENT_TIMEOUT,
            HTTP_TOO_MANY_REQUESTS,
            HTTP_INTERNAL_ERROR,
            -> ReconnectionFailureKind.RecoverableHttp
            HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_GONE,
            -> ReconnectionFailureKind.MediaNotFound
            else -> ReconnectionFailureKind.Permanent
        }
        // Retry-After is read only for retryable kinds, with a case-insensitive header name and
        // only when the header has exactly one value. A missing, repeated or unparsable header
        // gives 0.
        val retryAfter = if (!kind.retryable) 0L else responseCause.headerFields.entries
            .firstOrNull { (name, _) -> name.equals("Retry-After", ignoreCase = true) }
            ?.value?.singleOrNull()?.let { retryAfterMs(it, wallClockMs) } ?: 0L
        return ReconnectionFailure(kind, retryAfter)
    }

    // A generic I/O error takes the reason of the first data source exception in the chain.
    val kind = when (
        val resolvedCode = if (errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
            (causes.filterIsInstance<DataSourceException>().firstOrNull()?.reason
                ?: PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        } else {
            // Any code other than the generic I/O one is used exactly as given.
            errorCode
        }
    ) {
        -100,
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        -> ReconnectionFailureKind.TransportInterrupted
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> ReconnectionFailureKind.MediaNotFound
        // Within these two codes a socket timeout anywhere in the chain wins, then EOF or socket
        // errors, then the code itself. A generic error with no such causes ends as Permanent.
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        -> if (causes.any { current ->
                current is SocketTimeoutException
            }
        ) {
            ReconnectionFailureKind.Timeout
        } else if (causes.any { current -> current is EOFException || current is SocketException }) {
            ReconnectionFailureKind.TransportInterrupted
        } else if (resolvedCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            // This tests resolvedCode, so a generic error whose DataSourceException reports a
            // failed connection also lands here.
            ReconnectionFailureKind.TemporaryNetwork
        } else {
            ReconnectionFailureKind.Permanent
        }
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        -> ReconnectionFailureKind.Timeout
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        -> ReconnectionFailureKind.IncompatibleFormat
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        4006,
        -> ReconnectionFailureKind.Decoder
        else -> ReconnectionFailureKind.Permanent
    }
    // This path never carries a retry delay.
    return ReconnectionFailure(kind)
}

/**
 * Only the first 4096 bytes of the body are decoded. Lowercasing with Locale.ROOT keeps the phrase
 * match independent of the device locale. An empty body never matches.
 */
private fun HttpDataSource.InvalidResponseCodeException.explicitConnectionLimit(): Boolean {
    val prefix = responseBody.decodeToString(0, minOf(responseBody.size, 4096))
        .lowercase(Locale.ROOT)
    return listOf(
        "connection limit reached",
        "maximum connections reached",
        "max connections reached",
        "too many connections",
        "too many concurrent streams",
        "stream limit reached",
        "connection_limit_reached",
        "max_connections_reached",
    ).any(prefix::contains)
}

/**
 * Accepts delta-seconds or an HTTP date. "120" gives 120000. A date 30 s after wallClockMs gives
 * 30000, and a past date gives 0. Any other form gives 0.
 */
private fun retryAfterMs(value: String, wallClockMs: Long): Long {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return 0L
    if (trimmed.all { it in '0'..'9' }) {
        // An all-digit value too long for a Long means an effectively unbounded wait, so it maps
        // to Long.MAX_VALUE and not to 0.
        val seconds = trimmed.toLongOrNull() ?: return Long.MAX_VALUE
        // Clamps instead of letting seconds * 1000 overflow into a negative delay.
        return if (seconds > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE else seconds * 1_000L
    }
    val parsePosition = ParsePosition(0)
    // A formatter is built on each call, so no SimpleDateFormat instance, which is not
    // thread-safe, is ever shared. Strict parsing rejects impossible dates.
    val parsed = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
        isLenient = false
    }.parse(trimmed, parsePosition) ?: return 0L
    // Rejects values with trailing text after a valid date.
    if (parsePosition.index != trimmed.length) return 0L
    return (parsed.time - wallClockMs).coerceAtLeast(0L)
}

/**
 * Status codes matched in the recoverable HTTP branch above.
 */
private const val HTTP_CLIENT_TIMEOUT = 408
private const val HTTP_TOO_MANY_REQUESTS = 429
private const val HTTP_INTERNAL_ERROR = 500

/*
 * Classifies reconnection failures; only the first four constants set retryable to true, and every
 * later constant keeps the default of false.
 */
package com.melsazo.app.playback

enum class ReconnectionFailureKind(
    val retryable: Boolean = false,
) {
    TemporaryNetwork(retryable = true),
    Timeout(retryable = true),
    TransportInterrupted(retryable = true),
    RecoverableHttp(retryable = true),
    HttpUnauthorized,
    MediaNotFound,
    IncompatibleFormat,
    Decoder,
    Permanent,
    Cancellation,
    AuthorizationRevoked,
}

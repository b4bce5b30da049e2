/*
 * Android implementation of platformNetworkError that maps an exception to a ConnectionCheckError:
 * socket timeouts give TIMEOUT, SSL failures give TLS, and security, unknown-host, connect and
 * every other exception give NETWORK.
 */
@file:JvmName("PlatformNetworkError_androidKt")

package com.melsazo.app.shared.network

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

actual fun Throwable.platformNetworkError(): ConnectionCheckError = when (this) {
    is SecurityException -> ConnectionCheckError.NETWORK
    is SocketTimeoutException -> ConnectionCheckError.TIMEOUT
    is UnknownHostException, is ConnectException -> ConnectionCheckError.NETWORK
    is SSLException -> ConnectionCheckError.TLS
    else -> ConnectionCheckError.NETWORK
}

/*
 * Sorts a throwable from a connection attempt into a ConnectionCheckError category: timeouts and
 * TLS failures get their own values, and everything else counts as NETWORK.
 */
package com.melsazo.app.shared.network

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Any unmatched throwable falls through to NETWORK, so every input gets a category.
 */
internal fun Throwable.platformNetworkError(): ConnectionCheckError = when (this) {
    is UnknownHostException,
    is ConnectException -> ConnectionCheckError.NETWORK
    is SocketTimeoutException -> ConnectionCheckError.TIMEOUT
    is SSLException -> ConnectionCheckError.TLS
    is SecurityException -> ConnectionCheckError.NETWORK
    else -> ConnectionCheckError.NETWORK
}

/*
 * Builds the OkHttp-backed Ktor client for guide downloads, taking its connect, socket and
 * whole-request timeouts from the given policy, or from a default EpgDownloadPolicy.
 */
package com.melsazo.app.shared.epg

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

fun createEpgHttpClient(policy: EpgDownloadPolicy = EpgDownloadPolicy()): HttpClient = HttpClient(OkHttp) {
    // Error status codes come back as ordinary responses instead of exceptions, so callers must
    // check the status themselves.
    expectSuccess = false
    followRedirects = true
    install(HttpTimeout) {
        connectTimeoutMillis = policy.connectTimeoutMillis
        socketTimeoutMillis = policy.socketTimeoutMillis
        requestTimeoutMillis = policy.requestTimeoutMillis
    }
}

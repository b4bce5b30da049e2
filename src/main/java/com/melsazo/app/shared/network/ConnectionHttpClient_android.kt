/*
 * Builds the OkHttp-backed Ktor client for connection checks, applying the timeouts from the given
 * probe configuration.
 */
package com.melsazo.app.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRedirect
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** HTTP client for connection checks, with the probe's timeouts, gzip/deflate and lenient JSON. */
fun createConnectionHttpClient(config: ConnectionProbeConfig): HttpClient = HttpClient(OkHttp) {
    // Redirects are followed for any HTTP method, not only GET and HEAD.
    install(HttpRedirect) { checkHttpMethod = false }
    // The connect, whole-request and socket-inactivity limits are copied straight from config.
    install(HttpTimeout) {
        connectTimeoutMillis = config.connectTimeoutMillis
        requestTimeoutMillis = config.requestTimeoutMillis
        socketTimeoutMillis = config.socketTimeoutMillis
    }
    install(ContentEncoding) {
        gzip()
        deflate()
    }
    // Unknown JSON keys are ignored instead of failing deserialization.
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
}

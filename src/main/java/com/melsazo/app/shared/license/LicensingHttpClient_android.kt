/*
 * Builds the OkHttp-backed Ktor client for licensing requests: non-2xx responses are returned
 * instead of thrown, redirects are not followed, and each timeout is capped.
 */
package com.melsazo.app.shared.license

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

fun createLicensingHttpClient(): HttpClient {
    return HttpClient(OkHttp) {
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout) {
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 10_000
            requestTimeoutMillis = 12_000
        }
    }
}

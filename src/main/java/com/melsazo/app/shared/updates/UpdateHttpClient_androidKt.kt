/*
 * Builds the Ktor OkHttp client for update checks; non-2xx statuses don't throw, redirects aren't
 * followed, and each request ends within eight seconds.
 */
package com.melsazo.app.shared.updates

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

fun createUpdateHttpClient(): HttpClient = HttpClient(OkHttp) {
    expectSuccess = false
    followRedirects = false
    install(HttpTimeout) {
        connectTimeoutMillis = 3_000
        socketTimeoutMillis = 5_000
        requestTimeoutMillis = 8_000
    }
}

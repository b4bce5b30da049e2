/*
 * Fetches the update manifest with one GET, rejects non-200 or oversized responses, decodes the
 * body as strict UTF-8 and parses it.
 */
package com.melsazo.app.shared.updates

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

class KtorUpdateSource(
    private val client: HttpClient,
) : UpdateSource {
    override suspend fun fetch(): UpdateManifest =
        client.prepareGet("https://app.example/updates/tv/latest.json") {
            header(HttpHeaders.Accept, "application/json")
        }.execute { response ->
            val channel = response.bodyAsChannel()
            try {
                // Any other status throws IllegalArgumentException before the body is read.
                require(response.status.value == 200)
                // Read one byte past the limit so an oversized body is detected.
                val bytes = channel.readRemaining(16385L).readByteArray()
                // A 16385-byte read means the body exceeded 16384 bytes.
                require(bytes.size <= 16384)
                parseUpdateManifest(bytes.decodeToString(throwOnInvalidSequence = true))
            } finally {
                // Cancels the body channel whether parsing succeeded or threw.
                channel.cancel(null)
            }
        }
}

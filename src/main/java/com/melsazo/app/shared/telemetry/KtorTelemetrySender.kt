/*
 * Posts telemetry events as JSON through a Ktor client and reports each outcome through the
 * diagnose callback. A send is skipped while a rate-limit backoff window is open, or when no
 * installation identity exists yet. The backoff deadline lives in retryAt and is compared against
 * the elapsedMillis clock.
 */
package com.melsazo.app.shared.telemetry

import com.melsazo.app.shared.license.InstallationIdentity
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class KtorTelemetrySender(
    private val client: HttpClient,
    private val existingIdentity: suspend () -> InstallationIdentity?,
    private val elapsedMillis: () -> Long,
    private val diagnose: (TelemetryDiagnostic) -> Unit = {},
) : TelemetrySender {
    // Starts at zero, so the first send is never held back when the clock reading is non-negative.
    private var retryAt: Long = 0

    override suspend fun send(event: TelemetryEvent) {
        if (elapsedMillis() < retryAt) {
            diagnose(TelemetryDiagnostic.Skipped)
            return
        }
        val identity = existingIdentity()
        if (identity == null) {
            diagnose(TelemetryDiagnostic.Skipped)
            return
        }
        client.preparePost {
            url("https://licensing.example/api/licensing/v1/telemetry/events")
            contentType(ContentType.Application.Json)
            setBody(serializeTelemetryRequest(event, identity))
        }.execute { response ->
            val retryAfter = response.status.value == 429
            // For example, a Retry-After of 120 sets retryAt to the current clock value plus
            // 120000 ms.
            if (retryAfter) {
                // Rate limited: back off for Retry-After seconds (1 s to 1 day), or an hour if absent
                retryAt = elapsedMillis() + (response.headers["Retry-After"]?.toLongOrNull()?.coerceIn(1L, 86_400L) ?: 3_600L) * 1_000
            }
            // A 429 reply still reports Failed, as does any status outside 200..299.
            diagnose(if (response.status.value in 200..299) TelemetryDiagnostic.Sent else TelemetryDiagnostic.Failed)
        }
    }
}

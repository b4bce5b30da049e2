package com.melsazo.app.shared.telemetry

/**
 * Delivers one event; the outbox hands events over one at a time, in order.
 */
interface TelemetrySender {
    suspend fun send(event: TelemetryEvent)
}

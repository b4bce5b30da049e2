/*
 * Serializes a telemetry event and its installation identity into one flat JSON object with a
 * nested data object; putData picks the data fields by event subtype, and putContext adds the
 * shared playback content and source.
 */
package com.melsazo.app.shared.telemetry

import com.melsazo.app.shared.license.InstallationIdentity
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The JSON body of one telemetry request: the installation identity, the event's metadata and
 * its payload under "data", every enum as its wire value.
 */
internal fun serializeTelemetryRequest(event: TelemetryEvent, identity: InstallationIdentity): String =
    buildJsonObject {
        put("installationId", identity.id)
        // The secret is read through its use callback and written as installationSecret from
        // inside it.
        identity.secret.use { put("installationSecret", it) }
        put("eventId", event.eventId)
        put("eventType", event.data.eventType)
        put("platform", event.platform.wireValue)
        put("appVersion", event.appVersion)
        put("occurredAtMillis", event.occurredAtMillis)
        // The event type stays at the top level, while the subtype's own fields go into the nested
        // data object.
        put("data", buildJsonObject { putData(event.data) })
    }.toString()

private fun JsonObjectBuilder.putData(data: TelemetryData) {
    // Playback start and end both carry playbackId, sessionId and the context; only the end adds
    // playbackSeconds and its result.
    when (data) {
        is TelemetryData.SessionStart -> put("sessionId", data.sessionId)
        is TelemetryData.SessionEnd -> {
            put("sessionId", data.sessionId)
            put("durationSeconds", data.durationSeconds)
        }
        is TelemetryData.PlaybackStart -> {
            put("playbackId", data.playbackId)
            put("sessionId", data.sessionId)
            putContext(data.context)
        }
        is TelemetryData.PlaybackEnd -> {
            put("playbackId", data.playbackId)
            put("sessionId", data.sessionId)
            putContext(data.context)
            put("playbackSeconds", data.playbackSeconds)
            put("result", data.result.wireValue)
        }
        is TelemetryData.LicensingResolution -> {
            put("forgeState", data.forgeState.wireValue)
            put("authority", data.authority.wireValue)
            put("licenseType", data.licenseType.wireValue)
            put("isOffline", data.isOffline)
            put("reason", data.reason.wireValue)
        }
    }
}

/**
 * Writes content and source as their wire values into the data object of both playback events.
 */
private fun JsonObjectBuilder.putContext(context: PlaybackTelemetryContext) {
    put("content", context.content.wireValue)
    put("source", context.source.wireValue)
}

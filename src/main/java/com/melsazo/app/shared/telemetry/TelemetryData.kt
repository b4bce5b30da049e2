/*
 * Defines the closed set of telemetry payloads, where each subtype fixes its own constant
 * eventType string. Session events carry a sessionId. Both playback events carry a playbackId and
 * a sessionId, so they can be tied to a session. LicensingResolution is the only payload that
 * carries no identifiers.
 */
package com.melsazo.app.shared.telemetry

sealed interface TelemetryData {
    /**
     * Each subtype assigns a fixed literal here, so the payload kind can be read without a type
     * check.
     */
    val eventType: String

    data class SessionStart(val sessionId: String) : TelemetryData {
        override val eventType: String = "app_session_start"
    }

    data class SessionEnd(
        val sessionId: String,
        val durationSeconds: Int,
    ) : TelemetryData {
        override val eventType: String = "app_session_end"
    }

    data class PlaybackStart(
        val playbackId: String,
        val sessionId: String,
        val context: PlaybackTelemetryContext,
    ) : TelemetryData {
        override val eventType: String = "playback_start"
    }

    data class PlaybackEnd(
        val playbackId: String,
        val sessionId: String,
        val context: PlaybackTelemetryContext,
        val playbackSeconds: Int,
        val result: TelemetryPlaybackResult,
    ) : TelemetryData {
        override val eventType: String = "playback_end"
    }

    /**
     * Every field except isOffline is an enum exposing a wireValue string.
     */
    data class LicensingResolution(
        val forgeState: TelemetryForgeState,
        val authority: TelemetryAuthority,
        val licenseType: TelemetryLicenseType,
        val isOffline: Boolean,
        val reason: TelemetryLicenseReason,
    ) : TelemetryData {
        override val eventType: String = "licensing_resolution"
    }
}

/*
 * A closed set of four diagnostic values, with no wireValue attached.
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryDiagnostic {
    QueueFull,
    Sent,
    Skipped,
    Failed,
}

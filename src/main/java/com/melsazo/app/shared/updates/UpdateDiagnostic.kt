/*
 * Event names passed to UpdateDiagnostics.record to trace update-check steps and outcomes.
 */
package com.melsazo.app.shared.updates

enum class UpdateDiagnostic {
    CacheSkipped, RequestStarted, ManifestValid, UpToDate, Optional, Required,
    FetchFailed, StorageFailed, Download, Later
}

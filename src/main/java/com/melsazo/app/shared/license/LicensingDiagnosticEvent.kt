package com.melsazo.app.shared.license

/**
 * Sanitized diagnostic event for support logs. Do not add raw payload, response
 * body, record id, headers, key material, or identity material here.
 */
sealed interface LicensingDiagnosticEvent {
    /**
     * Each event carries only a stage, status code or category, never free text.
     */
    data class Stage(val value: LicensingDiagnosticStage) : LicensingDiagnosticEvent
    data class HttpResponse(val statusCode: Int) : LicensingDiagnosticEvent
    data class HttpTransport(val category: LicensingTransportCategory) : LicensingDiagnosticEvent
    data class RegisterError(val category: LicensingRegisterErrorCategory) : LicensingDiagnosticEvent
    /**
     * Logged by enum name in snake case, where the other categories log their label.
     */
    data class EntitlementVerifyFailure(val category: EntitlementFailure) : LicensingDiagnosticEvent
    data class TrustedTimeError(val category: LicensingTrustedTimeErrorCategory) : LicensingDiagnosticEvent
    data class RecoveryFailure(val category: LicensingRecoveryFailureCategory) : LicensingDiagnosticEvent
}

/*
 * Receiver for sanitized licensing events; None ignores every recorded event.
 */
package com.melsazo.app.shared.license

fun interface LicensingDiagnostics {
    fun record(event: LicensingDiagnosticEvent)

    companion object {
        val None = LicensingDiagnostics {}
    }
}

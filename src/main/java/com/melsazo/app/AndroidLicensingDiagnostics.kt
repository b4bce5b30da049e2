/*
 * Supplies the app's licensing diagnostics: createLicensingDiagnostics returns the shared
 * LicensingDiagnostics.None value.
 */
package com.melsazo.app

import android.util.Log
import com.melsazo.app.shared.license.LicensingDiagnosticEvent
import com.melsazo.app.shared.license.LicensingDiagnostics
import com.melsazo.app.shared.license.safeLogLine

/**
 * Writes the event's safeLogLine text to Logcat at debug level under the ForgeLicensing tag.
 */
private fun logLicensingDiagnostic(event: LicensingDiagnosticEvent) {
    Log.d("ForgeLicensing", event.safeLogLine())
}

fun createLicensingDiagnostics(): LicensingDiagnostics = LicensingDiagnostics.None

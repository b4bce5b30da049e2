/*
 * Pairs a possibly null accepted logo URL with its diagnostics.
 */
package com.melsazo.app.shared.presentation.live

data class LiveLogoUrlDecision(
    val acceptedUrl: String?,
    val diagnostics: LiveLogoDiagnostics,
)

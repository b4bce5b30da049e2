/*
 * Scheme categories for logo diagnostics; LiveLogoDiagnostics.missing() uses OTHER.
 */
package com.melsazo.app.shared.presentation.live

enum class LiveLogoScheme { HTTP, HTTPS, OTHER }

/*
 * Pairs a footer license status with trial remaining text, which may be null.
 */
package com.melsazo.app

data class LicenseHomePresentation(
    val footerStatus: LicenseFooterStatus,
    val trialRemainingText: String?,
)

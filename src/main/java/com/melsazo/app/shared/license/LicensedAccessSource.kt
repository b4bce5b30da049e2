package com.melsazo.app.shared.license

/**
 * Online when the service's answer in this run granted access, Cached when the stored entitlement
 * did.
 */
enum class LicensedAccessSource { Online, Cached }

package com.melsazo.app.shared.license

/**
 * The device's boot count, or null when it cannot be read.
 */
fun interface LicensingBootCountProvider {
    fun bootCount(): Long?
}

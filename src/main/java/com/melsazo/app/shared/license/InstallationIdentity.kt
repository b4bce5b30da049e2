/*
 * Pairs an installation id with its secret, hiding both from toString.
 */
package com.melsazo.app.shared.license

class InstallationIdentity(
    val id: String,
    val secret: InstallationSecret,
) {
    override fun toString() = "InstallationIdentity([redacted])"
}

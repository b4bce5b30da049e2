/*
 * Hold reasons are stored by name in the anchor's "hold" field, so renaming a constant breaks
 * reading saved records.
 */
package com.melsazo.app.shared.license

public enum class AuthoritativeAccessHold {
    UnauthorizedInstallation,
    TrialExpired,
}

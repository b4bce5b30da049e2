/*
 * Recovery failures grouped into four kinds, each with a snake-case label.
 */
package com.melsazo.app.shared.license

enum class LicensingRecoveryFailureCategory(val label: String) {
    Identity("identity"),
    Network("network"),
    InvalidEntitlement("invalid_entitlement"),
    Storage("storage"),
}

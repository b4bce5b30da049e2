/*
 * Names the four licensing storage areas a value or problem can belong to.
 */
package com.melsazo.app.shared.license

enum class LicensingStorageOrigin {
    Identity,
    Entitlement,
    TrustedTime,
    Recovery,
}

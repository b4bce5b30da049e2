/*
 * Fixed names for three licensing stores (identity, entitlement and trusted time), each given as a
 * file name plus an alias; changing any value points the code at different storage.
 */
package com.melsazo.app.shared.license

object LicensingStorageNames {
    const val IDENTITY_FILE = "melsazo_licensing_identity_v1"
    const val ENTITLEMENT_FILE = "melsazo_licensing_entitlement_v1"
    const val TIME_FILE = "melsazo_licensing_time_v1"
    const val IDENTITY_ALIAS = "com.melsazo.app.licensing.identity.v1"
    const val ENTITLEMENT_ALIAS = "com.melsazo.app.licensing.entitlement.v1"
    const val TIME_ALIAS = "com.melsazo.app.licensing.time.v1"
}

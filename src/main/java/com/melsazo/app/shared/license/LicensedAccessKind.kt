package com.melsazo.app.shared.license

/**
 * The kind of verified entitlement behind an Access state.
 */
enum class LicensedAccessKind { Lifetime, Trial }

/*
 * Registration failures sorted into ten snake-case categories; most mirror a LicensingHttpError
 * case, while the storage and invalid-entitlement ones match LicensingRepositoryError cases.
 */
package com.melsazo.app.shared.license

enum class LicensingRegisterErrorCategory(val label: String) {
    IdentityStorage("identity_storage"),
    EntitlementStorage("entitlement_storage"),
    Unauthorized("unauthorized"),
    Validation("validation"),
    RateLimited("rate_limited"),
    Server("server"),
    Transport("transport"),
    MalformedResponse("malformed_response"),
    UnexpectedStatus("unexpected_status"),
    InvalidEntitlement("invalid_entitlement"),
}

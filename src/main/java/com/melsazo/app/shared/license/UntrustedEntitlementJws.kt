package com.melsazo.app.shared.license

/**
 * An opaque, not yet verified compact JWS. Callers cannot read the bearer payload by ordinary
 * property access, destructuring, or string interpolation.
 */
class UntrustedEntitlementJws(private val compact: String) {
    // Only usable inside this module.
    internal fun <T> use(block: (String) -> T): T = block(compact)

    /**
     * Redacted so that logging or interpolating the wrapper never prints the compact token.
     */
    override fun toString(): String = "UntrustedEntitlementJws([redacted])"
}

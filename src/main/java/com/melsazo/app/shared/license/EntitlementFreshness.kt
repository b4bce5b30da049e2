/*
 * Tells whether an entitlement is still before its refresh point or is due for refresh.
 */
package com.melsazo.app.shared.license

public enum class EntitlementFreshness {
    BeforeRefresh,
    RefreshDue,
}

/*
 * A licensing time is either a known epoch time in milliseconds or a marker that the clock is
 * suspicious.
 */
package com.melsazo.app.shared.license

public sealed interface EffectiveLicensingTime {
    public data class Known(
        public val epochMillis: Long,
    ) : EffectiveLicensingTime

    public data object SuspiciousClock : EffectiveLicensingTime
}

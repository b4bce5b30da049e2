/*
 * Works out the licensing "now" from an optional anchor built by anchorFromServer. It prefers
 * server time advanced by the elapsed clock, falls back to the wall clock only when that passes
 * checks, and otherwise reports a suspicious clock.
 */
package com.melsazo.app.shared.license

class LicensingTimePolicy(
    private val clock: LicensingClock,
    private val boots: LicensingBootCountProvider,
) {
    /**
     * For example, an anchor with server time 1_000_000 and elapsed time 10_000, read now at
     * elapsed time 70_000 with equal boot counts, gives Known(1_060_000), or the high-water mark
     * if that is larger.
     */
    fun now(anchor: TrustedTimeAnchor?): EffectiveLicensingTime {
        val wall = clock.wallTimeMillis()
        if (wall < MIN_REASONABLE_WALL_MILLIS && anchor == null) {
            return EffectiveLicensingTime.SuspiciousClock
        }
        if (anchor == null) {
            return EffectiveLicensingTime.Known(wall)
        }

        val elapsed = clock.elapsedRealtimeMillis() - anchor.observedElapsedMillis
        val bootCount = boots.bootCount()
        // A match needs both boot counts present and equal; when only one is null, this check and
        // the tolerance check both fail, so only the wall-clock fallback is left.
        val bootMatches = bootCount != null && anchor.bootCount != null && bootCount == anchor.bootCount
        // Without boot counts, the elapsed clock is only trusted if it still agrees with the wall clock.
        val trustedElapsedWall = if (bootCount == null && anchor.bootCount == null && elapsed >= 0L) {
            safeAdd(anchor.observedWallMillis, elapsed)
        } else {
            null
        }
        val withinTolerance = bootCount == null &&
            anchor.bootCount == null &&
            elapsed >= 0L &&
            trustedElapsedWall != null &&
            absDifference(wall, trustedElapsedWall) <= CLOCK_TOLERANCE_MILLIS

        if (elapsed >= 0L && (bootMatches || withinTolerance)) {
            val reconstructed = safeAdd(anchor.serverEpochMillis, elapsed)
                ?: return EffectiveLicensingTime.SuspiciousClock
            // Taking the larger value keeps the result at or above the high-water mark.
            return EffectiveLicensingTime.Known(maxOf(reconstructed, anchor.highWaterEpochMillis))
        }
        // Fall back to the wall clock only if it has not moved behind what was already trusted.
        if (
            wall >= MIN_REASONABLE_WALL_MILLIS &&
            wall > anchor.highWaterEpochMillis &&
            wall >= anchor.serverEpochMillis - CLOCK_TOLERANCE_MILLIS
        ) {
            return EffectiveLicensingTime.Known(maxOf(wall, anchor.highWaterEpochMillis))
        }
        return EffectiveLicensingTime.SuspiciousClock
    }

    /**
     * The elapsed reading comes from the server reference, but the wall clock and boot count are
     * read at the time this is called; the server time is passed as both the first and last
     * argument.
     */
    fun anchorFromServer(serverTime: ServerTimeReference): TrustedTimeAnchor =
        TrustedTimeAnchor(
            serverTime.serverEpochMillis,
            serverTime.observedElapsedRealtimeMillis,
            clock.wallTimeMillis(),
            boots.bootCount(),
            serverTime.serverEpochMillis,
        )

    /**
     * Returns null for a negative delta or a sum past Long.MAX_VALUE; now turns that into
     * SuspiciousClock.
     */
    private fun safeAdd(value: Long, delta: Long): Long? =
        if (delta >= 0L && value <= Long.MAX_VALUE - delta) value + delta else null

    private fun absDifference(first: Long, second: Long): Long =
        if (first >= second) first - second else second - first

    companion object {
        private const val MIN_REASONABLE_WALL_MILLIS = 1_577_836_800_000L
        private const val CLOCK_TOLERANCE_MILLIS = 300_000L
    }
}

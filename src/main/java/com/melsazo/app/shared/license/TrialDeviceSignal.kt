/*
 * Holds a validated device value that callers can reach only through useValue, so it never appears
 * in toString. The private constructor makes fromNormalized the sole way to build one, which means
 * every instance has passed its checks.
 */
package com.melsazo.app.shared.license

class TrialDeviceSignal private constructor(private val normalizedValue: String) {
    val scheme: String = "android-id/v1"
    fun <T> useValue(block: (String) -> T): T = block(normalizedValue)
    override fun toString(): String = "TrialDeviceSignal([redacted])"
    companion object {
        fun fromNormalized(value: String): TrialDeviceSignal? {
            // Requires exactly 16 characters, each 0-9 or lowercase a-f; for example, any
            // uppercase letter fails.
            val validCardinality = value.length == 16 && value.all { it in '0'..'9' || it in 'a'..'f' }
            val deprecatedAndroidDefault = value == "9774d56d682e549c"
            val sharedSentinel = value == "0000000000000000"
            // Also rejects the two fixed values listed above, returning null instead of an
            // instance.
            if (!validCardinality || deprecatedAndroidDefault || sharedSentinel) return null
            return TrialDeviceSignal(value)
        }
    }
}

/*
 * Pairs an activation code response with server time, exposing the display code while the raw code
 * is only reachable through useCode.
 */
package com.melsazo.app.shared.license

class ActivationCode(
    private val code: ActivationCodeResponse,
    val serverTime: ServerTimeReference,
) {
    val displayCode: String get() = code.displayCode
    val expiresAtEpochMillis: Long get() = code.expiresAtEpochMillis

    fun <T> useCode(block: (String) -> T): T = code.useCode(block)

    override fun toString(): String = "ActivationCode([redacted])"
}

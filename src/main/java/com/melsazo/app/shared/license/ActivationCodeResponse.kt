/*
 * Keeps the raw code private, passing it only into useCode blocks and redacting it from toString.
 */
package com.melsazo.app.shared.license

class ActivationCodeResponse(
    private val code: String,
    val displayCode: String,
    val expiresAtEpochMillis: Long,
    val serverTimeEpochMillis: Long,
) {
    fun <T> useCode(block: (String) -> T): T = block(code)

    override fun toString(): String = "ActivationCodeResponse([redacted])"
}

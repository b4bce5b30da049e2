/*
 * Declares generating recovery codes, deriving verifiers from secrets, and checking a secret
 * against a verifier.
 */
package com.melsazo.app.shared.parental

/**
 * Platform crypto contract.
 */
interface ParentalCrypto {
    fun generateRecoveryCode(): String
    fun verifier(secret: String): ParentalVerifier
    fun matches(secret: String, verifier: ParentalVerifier): Boolean
}

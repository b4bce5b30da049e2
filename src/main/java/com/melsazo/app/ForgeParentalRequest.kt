package com.melsazo.app

/**
 * A request to the parental controls.
 *
 * The shared `toString` redacts every credential-bearing variant, as does
 * [ForgeParentalOutcome.RecoveryCode].
 */
sealed class ForgeParentalRequest {
    class Enable(val pin: String) : ForgeParentalRequest()
    class Verify(val pin: String) : ForgeParentalRequest()
    class Disable(val pin: String) : ForgeParentalRequest()
    class ChangePin(val currentPin: String, val newPin: String) : ForgeParentalRequest()
    class Recover(val recoveryCode: String, val newPin: String) : ForgeParentalRequest()
    class RotateCode(val pin: String) : ForgeParentalRequest()

    /**
     * Gives the subclass name only, e.g. Verify([redacted]); the variants are plain classes, so no
     * generated toString shows a PIN.
     */
    override fun toString(): String = "${this::class.simpleName}([redacted])"
}

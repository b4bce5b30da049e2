/*
 * Fixed set of three failure kinds for parental operations.
 */
package com.melsazo.app

enum class ForgeParentalFailure {
    SecurityUnavailable,
    NotAllowed,
    NotConfirmed,
}

package com.melsazo.app.shared.parental

internal const val RECOVERY_LENGTH = 20

/**
 * 32 symbols with no I, L, O or U, so each symbol carries 5 bits.
 */
internal const val RECOVERY_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

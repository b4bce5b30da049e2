package com.melsazo.app

import com.melsazo.app.shared.playback.zapping.ZapCommand

/**
 * The digit-entry state for the "type a channel number" jump.
 *
 * It accumulates the typed digits and, via [command], produces the shared
 * [ZapCommand.Number]. Idle (empty) by default.
 *
 * A leading zero on an otherwise empty entry, and anything past [MaxDigits], is
 * ignored.
 */
data class ZapNumberEntry(val digits: String = "") {

    /** True while at least one digit has been typed (the entry is "open"). */
    val isActive: Boolean get() = digits.isNotEmpty()

    /**
     * Appends [digit] (0..9). A leading zero on an empty entry, or more than
     * [MaxDigits] digits, is ignored — returns this unchanged.
     */
    fun type(digit: Int): ZapNumberEntry {
        require(digit in 0..9)
        // A leading zero never opens the entry, so typing 0 then 7 stores "7", not "07".
        if (digits.isEmpty() && digit == 0) return this
        // Presses past four digits are dropped, so "1234" followed by 5 stays "1234".
        if (digits.length >= MaxDigits) return this
        return copy(digits = digits + digit)
    }

    /** Removes the last typed digit; stays empty when already empty. */
    fun erase(): ZapNumberEntry =
        copy(digits = digits.dropLast(1))

    /**
     * The shared jump command for the typed digits, or null when nothing valid
     * is typed (empty, or a whole number parsing to 0).
     */
    fun command(): ZapCommand.Number? {
        // Empty digits give null from toIntOrNull. Four digits always fit in an Int. A zero value
        // can only come from the constructor, such as "00".
        val value = digits.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return ZapCommand.Number(value)
    }

    companion object {
        /** Caps the entry length. */
        const val MaxDigits = 4

        /** How long after the last digit the entry commits itself. */
        const val CommitDelayMs: Long = 1_500L
    }
}

package com.melsazo.app

/**
 * An in-memory, fixed-length (six-digit) PIN entry buffer.
 *
 * Only digits may be entered, at most six of them (enforced at the mutation site, so an
 * overlong value can never be constructed). Its `toString` does not expose the digits —
 * read it only via [secret].
 */
internal class ForgePinEntry private constructor(private val digits: String) {

    val length: Int get() = digits.length
    val isComplete: Boolean get() = digits.length == 6
    val isEmpty: Boolean get() = digits.isEmpty()

    /** Appends a digit if not already full. A non-digit or a full buffer is ignored. */
    fun append(digit: Char): ForgePinEntry {
        // A full buffer returns itself, so "123456" plus '7' stays "123456".
        if (digit !in '0'..'9' || isComplete) return this
        return ForgePinEntry(digits + digit)
    }

    /**
     * Backspace on an empty buffer returns it unchanged rather than failing.
     */
    fun backspace(): ForgePinEntry = if (isEmpty) this else ForgePinEntry(digits.dropLast(1))

    /** The raw digits, for handing to the parental boundary. */
    fun secret(): String = digits

    /** Whether both entries hold the same complete PIN — the confirmation-match check. */
    infix fun matches(other: ForgePinEntry): Boolean = isComplete && digits == other.digits

    /**
     * Only the length is shown, e.g. ForgePinEntry(length=4).
     */
    override fun toString(): String = "ForgePinEntry(length=$length)"

    companion object {
        /**
         * The constructor is private, so every entry starts here and grows only through append.
         */
        val Empty = ForgePinEntry("")
    }
}

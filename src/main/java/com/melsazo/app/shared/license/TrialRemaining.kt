/*
 * Formats remaining trial time and drops the plural only when amount is exactly 1, so 2 Hours
 * gives "2 hours left".
 */
package com.melsazo.app.shared.license

data class TrialRemaining(
    val amount: Long,
    val unit: TrialRemainingUnit
) {
    val text: String
        get() = "$amount ${if (unit == TrialRemainingUnit.Days) "day" else "hour"}${if (amount == 1L) "" else "s"} left"
}

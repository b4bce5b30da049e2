/*
 * Binds one day to the select callback as a parameterless click action.
 */
package com.melsazo.app

internal class EpgSearchDayPickAction(
    private val select: (EpgSearchDay) -> Unit,
    private val day: EpgSearchDay,
) : () -> Unit {
    override fun invoke(): Unit = select(day)
}

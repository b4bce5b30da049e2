/*
 * Turns a half-open millisecond range into one localized full-date line, using the given locale
 * and time zone.
 */
package com.melsazo.app

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object GuideDateFormatter {
    /** Formats the exclusive visible range as inclusive start/end dates. */
    fun dateLine(
        visibleStartMillis: Long,
        visibleEndMillis: Long,
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val formatter = DateFormat.getDateInstance(DateFormat.FULL, locale).apply {
            this.timeZone = timeZone
        }
        // The end is exclusive, so the last instant is one millisecond earlier; clamping keeps an
        // empty or reversed range on the start, e.g. start 1000, end 1000 gives 1000.
        val lastMillis = (visibleEndMillis - 1).coerceAtLeast(visibleStartMillis)
        val start = formatter.format(Date(visibleStartMillis))
        val end = formatter.format(Date(lastMillis))
        // A range inside one calendar day prints a single date, otherwise both dates joined by a
        // dash.
        return if (start == end) start else "$start – $end"
    }
}

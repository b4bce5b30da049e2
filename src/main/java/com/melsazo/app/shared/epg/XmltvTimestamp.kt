/*
 * Parses XMLTV timestamps (YYYYMMDDhhmm[ss] ±hhmm) into UTC epoch milliseconds, returning null on
 * any malformed or out-of-range field, using an integer civil-to-days conversion.
 */
package com.melsazo.app.shared.epg

object XmltvTimestamp {
    /**
     * Requires 12 or 14 digits, at least one whitespace character, then a signed four-digit
     * offset; anything else fails to match.
     */
    private val pattern = Regex("""^(\d{12}|\d{14})\s+([+-])(\d{2})(\d{2})$""")

    fun parse(value: String?): EpgInstant? {
        val match = pattern.matchEntire(value?.trim().orEmpty()) ?: return null
        val fields = match.groupValues[1]
        val year = fields.substring(0, 4).toInt()
        val month = fields.substring(4, 6).toInt()
        val day = fields.substring(6, 8).toInt()
        val hour = fields.substring(8, 10).toInt()
        val minute = fields.substring(10, 12).toInt()
        val second = if (fields.length == 14) fields.substring(12, 14).toInt() else 0
        val offsetHour = match.groupValues[3].toInt()
        val offsetMinute = match.groupValues[4].toInt()
        // Checks the day against the month's real length, so 20230229 is rejected while 20240229
        // passes.
        if (month !in 1..12 || day !in 1..daysInMonth(year, month) || hour !in 0..23 ||
            minute !in 0..59 || second !in 0..59 || offsetHour !in 0..23 || offsetMinute !in 0..59
        ) {
            return null
        }
        val localSeconds = daysFromCivil(year, month, day) * 86_400L +
            hour * 3_600L + minute * 60L + second
        // For "20240101120000 +0130" the offset is +5400 s, so subtracting it gives 10:30 UTC.
        val offsetSeconds = (offsetHour * 3_600L + offsetMinute * 60L) * (if (match.groupValues[2] == "+") 1L else -1L)
        return EpgInstant((localSeconds - offsetSeconds) * 1_000L)
    }

    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    private fun daysFromCivil(yearValue: Int, monthValue: Int, day: Int): Long {
        val year = yearValue - if (monthValue <= 2) 1 else 0
        val era = (if (year >= 0) year else year - 399) / 400
        val yearOfEra = year - era * 400
        // Counts months from March so February's leap day falls at the end of the year; March 1
        // gives 0.
        val dayOfYear = (153 * (monthValue + if (monthValue > 2) -3 else 9) + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        return era * 146_097L + dayOfEra - 719_468L
    }
}

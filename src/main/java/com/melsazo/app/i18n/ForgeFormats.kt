package com.melsazo.app.i18n

import android.content.Context
import android.content.res.Resources
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.melsazo.app.R

import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * Locale-aware formatting helpers.
 */
object ForgeFormats {
    fun decimal(value: Double, fractionDigits: Int = 1, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getNumberInstance(locale).apply {
            // Fraction digits are fixed in both directions, so with one digit 2.0 gives "2.0" and
            // 2.25 rounds half-even to "2.2".
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(value)

    /**
     * Fractional values round half-even to a whole number.
     */
    fun integer(value: Number, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getIntegerInstance(locale).format(value)

    /**
     * This takes whole percent, so 45 is formatted as 0.45, giving "45%" in English.
     */
    fun percent(percent: Int, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getPercentInstance(locale).format(percent / 100.0)

    /** Whole minutes in [seconds], or null when [seconds] is null or under a minute. */
    fun durationMinutes(seconds: Long?): Long? = seconds?.takeIf { it >= 60 }?.let { it / 60 }

    /** Full duration text for detail headers: hours and minutes, hours only, or minutes only. */
    fun durationText(resources: Resources, totalMinutes: Long): String {
        // For example, 125 minutes split into 2 hours and 5 minutes, while 120 minutes uses the
        // hours-only string.
        val hours = (totalMinutes / 60).toInt()
        val remainingMinutes = (totalMinutes % 60).toInt()
        return when {
            // Zero minutes falls to the minutes-only string with 0.
            hours > 0 && remainingMinutes > 0 ->
                resources.getString(R.string.cin_details_hours_minutes, hours, remainingMinutes)
            hours > 0 -> resources.getString(R.string.fmt_duration_hours, hours)
            else -> resources.getString(R.string.cin_details_minutes, remainingMinutes)
        }
    }

    /** The elapsed timer: `m:ss` under an hour, `h:mm:ss` at or past one hour. */
    fun timer(totalSeconds: Long): String {
        // Negative input clamps to zero and prints "0:00".
        val total = totalSeconds.coerceAtLeast(0)
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val seconds = total % 60
        // Locale.ROOT keeps ASCII digits whatever the default locale. For example, 3725 gives
        // "1:02:05" and 65 gives "1:05".
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }

    /**
     * Clock format for a wall-clock instant: the device 12/24h preference,
     * localized by the platform (android.text.format.DateFormat owns the locale pattern).
     */
    fun clock(context: Context, millis: Long): String =
        DateFormat.getTimeFormat(context).format(Date(millis))
}

/**
 * Keyed on the context so a configuration change picks up the device's current locale and
 * 12/24-hour time setting.
 */
@Composable
fun rememberForgeClock(): (Long) -> String {
    val context = LocalContext.current
    return remember(context) {
        val format = DateFormat.getTimeFormat(context)
        val clock: (Long) -> String = { millis: Long -> format.format(Date(millis)) }
        clock
    }
}

/**
 * Keyed on resources so a locale change produces a formatter reading the new strings.
 */
@Composable
fun rememberForgeDuration(): (Long) -> String {
    val resources = LocalContext.current.resources
    return remember(resources) { { millis: Long -> ForgeFormats.durationText(resources, millis) } }
}

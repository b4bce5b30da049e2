package com.melsazo.app.i18n

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.Date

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

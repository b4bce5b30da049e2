/*
 * Turns a `TrialRemaining` value into a localized plural label. The unit selects the days or hours
 * plural resource.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource

import com.melsazo.app.shared.license.TrialRemaining
import com.melsazo.app.shared.license.TrialRemainingUnit

internal fun trialRemainingPluralRes(unit: TrialRemainingUnit): Int = when (unit) {
    TrialRemainingUnit.Days -> R.plurals.cs_trial_days_left
    TrialRemainingUnit.Hours -> R.plurals.cs_trial_hours_left
}

@Composable
internal fun trialRemainingLabel(value: TrialRemaining): String {
    // The value is clamped because the plural API takes an `Int`. An amount of 0 or -3 shows as 1,
    // and 5,000,000,000 caps at 2147483647. The same number drives both plural selection and the
    // formatted argument.
    val amount = value.amount.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    return pluralStringResource(
        id = trialRemainingPluralRes(value.unit),
        count = amount,
        amount
    )
}

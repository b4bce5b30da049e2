package com.melsazo.app.shared.parental

internal fun validPin(pin: String) = pin.length == 6 && pin.all { it in '0'..'9' }
internal fun normalizedRecovery(input: String): String? {
    val code = when (input.length) {
        // A 24-character code must be four 5-character groups with dashes at 4, 9, 14 and 19;
        // stripping them leaves 20.
        24 -> listOf(4, 9, 14, 19).all { input[it] == '-' }.let { if (it) input.replace("-", "") else return null }
        20 -> input
        else -> return null
    }
    if (code.length != 20) return null
    if (!code.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' }) return null
    return code.uppercase().takeIf { it.all { c -> c in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" } }
}

package com.melsazo.app

/** The steps of the parental-access flow. */
internal enum class ForgeParentalStep {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    ConfirmIntent,
    CurrentPin,
    RecoveryCode,
    NewPin,
    ConfirmNewPin,
}

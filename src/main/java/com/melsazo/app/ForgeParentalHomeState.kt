/*
 * Plain enum of parental home states, from loading through unavailable.
 */
package com.melsazo.app

internal enum class ForgeParentalHomeState {
    Loading,
    Unconfigured,
    Disabled,
    EnabledLocked,
    EnabledUnlocked,
    Unavailable,
}

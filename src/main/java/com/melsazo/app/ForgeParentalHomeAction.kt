/*
 * Plain enum of parental home actions, carrying no data or behaviour.
 */
package com.melsazo.app

internal enum class ForgeParentalHomeAction {
    Enable,
    ManageCategories,
    ChangePin,
    RecoveryCode,
    ForgotPin,
    LockNow,
    Disable,
    Retry,
}

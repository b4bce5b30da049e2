/*
 * Sorts recoverable loading errors into five kinds, and each kind carries a title and a message
 * string resource. Diagnostics pass only the enum value, and the rendering layer resolves the
 * localized text from these two ids.
 */
package com.melsazo.app

import androidx.annotation.StringRes

/** Localization belongs to the rendering layer; diagnostics carry only the enum. */
enum class ForgeRecoverableErrorKind(
    @param:StringRes val title: Int,
    @param:StringRes val message: Int,
) {
    Offline(
        R.string.loading_error_offline_title,
        R.string.loading_error_offline_message,
    ),
    Timeout(
        R.string.loading_error_timeout_title,
        R.string.loading_error_timeout_message,
    ),
    Provider(
        R.string.loading_error_provider_title,
        R.string.loading_error_provider_message,
    ),
    Storage(
        R.string.loading_error_storage_title,
        R.string.loading_error_storage_message,
    ),
    Unknown(
        R.string.loading_error_unknown_title,
        R.string.loading_error_unknown_message,
    )
}

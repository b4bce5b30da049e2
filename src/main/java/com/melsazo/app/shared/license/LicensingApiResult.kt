package com.melsazo.app.shared.license

/**
 * Failure is typed Nothing, so through out-variance it fits a result of any T. Its server time is
 * set only when an error body carried one.
 */
sealed interface LicensingApiResult<out T> {
    data class Success<T>(val value: T) : LicensingApiResult<T>
    data class Failure(
        val error: LicensingHttpError,
        val serverTimeEpochMillis: Long? = null,
    ) : LicensingApiResult<Nothing>
}

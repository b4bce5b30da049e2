/*
 * The ways a licensing HTTP call can fail, as a sealed set that callers can match exhaustively;
 * only the validation, rate-limit and unexpected-status cases carry extra data.
 */
package com.melsazo.app.shared.license

sealed interface LicensingHttpError {
    data class ValidationFailed(
        val trialDeviceSignalOnly: Boolean,
    ) : LicensingHttpError

    data class RateLimited(
        val retryAfter: RetryAfter?,
    ) : LicensingHttpError

    data object ServerError : LicensingHttpError

    data class UnexpectedStatus(
        val statusCode: Int,
    ) : LicensingHttpError

    data object UnauthorizedInstallation : LicensingHttpError
    data object TransportError : LicensingHttpError
    data object MalformedResponse : LicensingHttpError
}

/*
 * A success-or-failure result; because T is covariant and Failure is typed as Nothing, one Failure
 * value fits any result type.
 */
package com.melsazo.app.shared.license

sealed interface LicensingRepositoryResult<out T> {
    data class Success<T>(val value: T) : LicensingRepositoryResult<T>
    data class Failure(val error: LicensingRepositoryError) : LicensingRepositoryResult<Nothing>
}

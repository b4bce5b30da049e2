/*
 * A suspending store for two recovery flags: an unauthorized barrier that is marked, cleared and
 * queried, and a confirmed reset awaiting completion.
 */
package com.melsazo.app.shared.license

interface LicensingRecoveryStore {
    suspend fun markUnauthorizedBarrier()

    suspend fun clearUnauthorizedBarrier()

    suspend fun hasUnauthorizedBarrier(): Boolean

    suspend fun markConfirmedResetPending()

    suspend fun isResetPending(): Boolean

    suspend fun completePendingReset()
}

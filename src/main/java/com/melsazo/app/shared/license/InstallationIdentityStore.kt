package com.melsazo.app.shared.license

// Persists the installation id and secret as one pair.
interface InstallationIdentityStore {
    /**
     * Returns the stored pair or creates a new one, never a mix of the two.
     */
    suspend fun getOrCreate(): InstallationIdentity

    // Clears the stored identity after the user confirmed a recovery.
    suspend fun clearForConfirmedRecovery()
}

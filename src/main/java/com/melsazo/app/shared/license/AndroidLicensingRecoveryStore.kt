/*
 * Keeps two boolean markers in a private preferences file, a confirmed-reset flag and an
 * unauthorized barrier, and carries out the reset that the first one gates. A caller first sets
 * the reset flag with markConfirmedResetPending. completePendingReset then refuses to run unless
 * that flag is set, wipes the three encrypted records and their Android keystore aliases, and
 * clears both flags in one commit. Every operation runs on the IO dispatcher and turns any failure
 * into LicensingStorageException, so callers see one error type.
 */
package com.melsazo.app.shared.license

import android.content.Context
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidLicensingRecoveryStore private constructor(
    context: Context,
    private val recoveryFile: String,
    private val identityFile: String,
    private val entitlementFile: String,
    private val timeFile: String,
    private val identityAlias: String,
    private val entitlementAlias: String,
    private val timeAlias: String
) : LicensingRecoveryStore {
    private val appContext = context.applicationContext
    /**
     * In this class only the RESET_PENDING and UNAUTHORIZED_BARRIER keys are read or written here;
     * the record files are reached through LicensingEncryptedRecord instead.
     */
    private val markers = appContext.getSharedPreferences(recoveryFile, Context.MODE_PRIVATE)

    override suspend fun isResetPending(): Boolean = withContext(Dispatchers.IO) {
        try {
            markers.getBoolean(RESET_PENDING, false)
        } catch (_: Exception) {
            throw LicensingStorageException()
        }
    }

    override suspend fun markConfirmedResetPending() {
        withContext(Dispatchers.IO) {
            synchronized(recoveryLock) {
                try {
                    // commit writes synchronously and reports success, so the flag is on disk
                    // before this returns; a false result fails check and surfaces as
                    // LicensingStorageException.
                    check(markers.edit().putBoolean(RESET_PENDING, true).commit())
                } catch (_: Exception) {
                    throw LicensingStorageException()
                }
            }
        }
    }

    // Deletes the stored records and their keystore entries, then clears the markers.
    override suspend fun completePendingReset() {
        withContext(Dispatchers.IO) {
            synchronized(recoveryLock) {
                try {
                    // Guard: without a prior confirmed marker, check throws before anything is
                    // deleted.
                    check(markers.getBoolean(RESET_PENDING, false))
                    record(entitlementFile, entitlementAlias).delete()
                    record(timeFile, timeAlias).delete()
                    record(identityFile, identityAlias).delete()
                    // The Android keystore must be loaded with a null parameter before its aliases
                    // can be queried or removed.
                    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    // Aliases already gone are skipped, so rerunning after a partial failure does
                    // not throw on entries removed the first time.
                    listOf(entitlementAlias, timeAlias, identityAlias).forEach { alias ->
                        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
                    }
                    // Markers are cleared last and together, so any earlier failure leaves
                    // RESET_PENDING set and the whole reset can be retried.
                    check(markers.edit().remove(UNAUTHORIZED_BARRIER).remove(RESET_PENDING).commit())
                } catch (_: Exception) {
                    throw LicensingStorageException()
                }
            }
        }
    }

    override suspend fun hasUnauthorizedBarrier(): Boolean = withContext(Dispatchers.IO) {
        try {
            markers.getBoolean(UNAUTHORIZED_BARRIER, false)
        } catch (_: Exception) {
            throw LicensingStorageException()
        }
    }

    override suspend fun markUnauthorizedBarrier() {
        withContext(Dispatchers.IO) {
            try {
                check(markers.edit().putBoolean(UNAUTHORIZED_BARRIER, true).commit())
            } catch (_: Exception) {
                throw LicensingStorageException()
            }
        }
    }

    override suspend fun clearUnauthorizedBarrier() {
        withContext(Dispatchers.IO) {
            try {
                check(markers.edit().remove(UNAUTHORIZED_BARRIER).commit())
            } catch (_: Exception) {
                throw LicensingStorageException()
            }
        }
    }

    private fun record(file: String, alias: String) =
        LicensingEncryptedRecord(appContext, file, alias)

    companion object {
        private const val RECOVERY_FILE = "melsazo_licensing_recovery_v1"
        private const val RESET_PENDING = "confirmed_reset_pending"
        private const val UNAUTHORIZED_BARRIER = "unauthorized_barrier"
        // Lives in the companion, so every instance in the process shares it and reset-marker
        // writes never overlap with a reset in progress.
        private val recoveryLock = Any()

        fun create(context: Context) = AndroidLicensingRecoveryStore(
            context = context,
            recoveryFile = RECOVERY_FILE,
            identityFile = "melsazo_licensing_identity_v1",
            entitlementFile = "melsazo_licensing_entitlement_v1",
            timeFile = "melsazo_licensing_time_v1",
            identityAlias = "com.melsazo.app.licensing.identity.v1",
            entitlementAlias = "com.melsazo.app.licensing.entitlement.v1",
            timeAlias = "com.melsazo.app.licensing.time.v1"
        )

        // Returns true if either record file holds a "record" key or the recovery file holds
        // either marker. It needs no instance and uses the production file names directly, so
        // test-suffixed files are never seen.
        internal fun priorLicensingDataExists(context: Context): Boolean {
            val applicationContext = context.applicationContext
            return listOf("melsazo_licensing_entitlement_v1", "melsazo_licensing_time_v1").any {
                applicationContext.getSharedPreferences(it, Context.MODE_PRIVATE).contains("record")
            } || applicationContext.getSharedPreferences(RECOVERY_FILE, Context.MODE_PRIVATE).run {
                contains(RESET_PENDING) || contains(UNAUTHORIZED_BARRIER)
            }
        }

        // The suffix keeps test preferences files and keystore aliases apart from production data
        // and from tests using another suffix.
        internal fun createForTesting(context: Context, suffix: String) = AndroidLicensingRecoveryStore(
            context = context,
            recoveryFile = "melsazo_licensing_recovery_test_$suffix",
            identityFile = "melsazo_licensing_identity_test_$suffix",
            entitlementFile = "melsazo_licensing_entitlement_test_$suffix",
            timeFile = "melsazo_licensing_time_test_$suffix",
            identityAlias = "com.melsazo.app.licensing.identity.test.$suffix",
            entitlementAlias = "com.melsazo.app.licensing.entitlement.v1.test.$suffix",
            timeAlias = "com.melsazo.app.licensing.time.test.$suffix"
        )
    }
}

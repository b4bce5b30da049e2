/*
 * Stores a single entitlement token in an encrypted record, doing all reads and writes on the IO
 * dispatcher. Any storage failure becomes a LicensingStorageException, so callers deal with one
 * error type. Reads return only the UntrustedEntitlementJws type, while writes accept only a
 * VerifiedEntitlement.
 */
package com.melsazo.app.shared.license

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidEntitlementStore private constructor(
    private val storage: LicensingEncryptedRecord,
) : EntitlementStore {
    override suspend fun readCandidate(): UntrustedEntitlementJws? = withContext(Dispatchers.IO) {
        try {
            // Null from storage means nothing has been saved and is passed through as null. Any
            // stored text is wrapped as it is, with no checks here.
            storage.read()?.let(::UntrustedEntitlementJws)
        } catch (_: Exception) {
            throw LicensingStorageException()
        }
    }

    override suspend fun saveVerified(entitlement: VerifiedEntitlement) = withContext(Dispatchers.IO) {
        try {
            entitlement.token.use(storage::write)
        } catch (_: Exception) {
            throw LicensingStorageException()
        }
    }

    companion object {
        private const val FILE_NAME = "melsazo_licensing_entitlement_v1"
        private const val KEY_ALIAS = "com.melsazo.app.licensing.entitlement.v1"

        fun create(context: Context): AndroidEntitlementStore = AndroidEntitlementStore(
            LicensingEncryptedRecord(
                context = context.applicationContext,
                fileName = FILE_NAME,
                keyAlias = KEY_ALIAS,
            ),
        )

        /**
         * Test stores build both the file name and the key alias from the suffix, so tests with
         * different suffixes get separate records. destroyForTesting rebuilds the same two names
         * to find and remove the same record.
         */
        internal fun createForTesting(context: Context, suffix: String): AndroidEntitlementStore {
            val fileName = "melsazo_licensing_entitlement_test_$suffix"
            val keyAlias = "$KEY_ALIAS.test.$suffix"
            return AndroidEntitlementStore(LicensingEncryptedRecord(context.applicationContext, fileName, keyAlias))
        }

        internal fun destroyForTesting(context: Context, suffix: String) {
            val fileName = "melsazo_licensing_entitlement_test_$suffix"
            val keyAlias = "$KEY_ALIAS.test.$suffix"
            LicensingEncryptedRecord(context.applicationContext, fileName, keyAlias).destroyForTesting()
        }
    }
}

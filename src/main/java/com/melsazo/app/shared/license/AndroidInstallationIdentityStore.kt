/*
 * Keeps one installation identity in an encrypted record, stored as JSON with id and secret
 * fields. The identity is a random version 4 UUID plus a 32-byte secret. getOrCreate returns the
 * stored identity, or creates and saves a new one when none exists and no earlier licensing data
 * is found. clearForConfirmedRecovery deletes the record. All three entry points run on the IO
 * dispatcher under a companion lock shared by every instance, so reads, creation and deletion
 * never overlap within the process.
 */
package com.melsazo.app.shared.license

import android.content.Context
import android.util.Base64
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AndroidInstallationIdentityStore private constructor(
    private val storage: LicensingEncryptedRecord,
    private val random: SecureRandom,
    private val priorLicensingDataExists: () -> Boolean,
) : InstallationIdentityStore {
    /**
     * Unlike getOrCreate, this never creates an identity and does not wrap exceptions. Whatever
     * storage.read or decodeIdentity throws reaches the caller unchanged.
     */
    suspend fun readExistingForTelemetry(): InstallationIdentity? = withContext(Dispatchers.IO) {
        synchronized(identityLock) {
            storage.read()?.let(::decodeIdentity)
        }
    }

    override suspend fun getOrCreate(): InstallationIdentity = withContext(Dispatchers.IO) {
        synchronized(identityLock) {
            try {
                // A stored identity that fails to decode throws rather than being replaced, so a
                // corrupt record is never silently overwritten.
                storage.read()?.let(::decodeIdentity)?.let { return@synchronized it }
                // If other licensing data exists but there is no identity, no fresh identity is
                // created and a storage error is thrown instead.
                if (priorLicensingDataExists()) throw LicensingStorageException()

                // Random bytes shaped into a version 4, IETF variant UUID.
                val idBytes = ByteArray(16).also(random::nextBytes)
                // Forces the high nibble of byte 6 to 4, which marks the version. For example,
                // 0xA7 becomes 0x47.
                idBytes[6] = (idBytes[6].toInt() and 0x0F or 0x40).toByte()
                // Forces the top two bits of byte 8 to 10, which marks the IETF variant. For
                // example, 0xFF becomes 0xBF.
                idBytes[8] = (idBytes[8].toInt() and 0x3F or 0x80).toByte()
                val buffer = ByteBuffer.wrap(idBytes)
                // ByteBuffer reads big-endian by default, so bytes 0 to 7 form the most
                // significant long and bytes 8 to 15 the least.
                val id = UUID(buffer.getLong(), buffer.getLong()).toString()
                val secretBytes = ByteArray(32).also(random::nextBytes)
                // The 32 bytes encode to 43 URL-safe characters with no padding or line breaks,
                // the exact form that decodeIdentity re-encodes and compares.
                val encodedSecret = Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                val secret = checkNotNull(InstallationSecret.fromEncoded(encodedSecret))
                // The record is written before the identity is returned, so a failed write throws
                // and an unsaved identity never reaches the caller.
                storage.write(JSONObject().put("id", id).put("secret", encodedSecret).toString())
                InstallationIdentity(id, secret)
            } catch (_: Exception) {
                throw LicensingStorageException()
            }
        }
    }

    override suspend fun clearForConfirmedRecovery() = withContext(Dispatchers.IO) {
        synchronized(identityLock) {
            try {
                storage.delete()
            } catch (_: Exception) {
                throw LicensingStorageException()
            }
        }
    }

    private fun decodeIdentity(payload: String): InstallationIdentity {
        val json = JSONObject(payload)
        val idText = json.getString("id")
        val id = UUID.fromString(idText)
        // Checking version 4, variant 2 and an exact round trip to the same text rejects uppercase
        // or other non-canonical ids that UUID.fromString would still accept.
        require(id.version() == 4 && id.variant() == 2 && id.toString() == idText)
        val secretText = json.getString("secret")
        val secretBytes = Base64.decode(secretText, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Re-encoding must reproduce the stored text exactly, so other encodings of the same bytes
        // are rejected, as is any secret that is not 32 bytes long.
        require(secretBytes.size == 32 && Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) == secretText)
        return InstallationIdentity(idText, checkNotNull(InstallationSecret.fromEncoded(secretText)))
    }

    companion object {
        private val identityLock = Any()

        fun create(context: Context): AndroidInstallationIdentityStore = AndroidInstallationIdentityStore(
            storage = LicensingEncryptedRecord(
                context = context.applicationContext,
                fileName = "melsazo_licensing_identity_v1",
                keyAlias = "com.melsazo.app.licensing.identity.v1",
            ),
            random = SecureRandom(),
            priorLicensingDataExists = {
                AndroidLicensingRecoveryStore.priorLicensingDataExists(context.applicationContext)
            },
        )

        /**
         * Test stores use suffixed names. They treat prior data as present when the suffixed
         * entitlement or time preferences file contains a record key.
         */
        internal fun createForTesting(context: Context, suffix: String): AndroidInstallationIdentityStore {
            val fileName = "melsazo_licensing_identity_test_$suffix"
            val keyAlias = "com.melsazo.app.licensing.identity.test.$suffix"
            return AndroidInstallationIdentityStore(
                storage = LicensingEncryptedRecord(context.applicationContext, fileName, keyAlias),
                random = SecureRandom(),
                priorLicensingDataExists = {
                    listOf(
                        "melsazo_licensing_entitlement_test_$suffix",
                        "melsazo_licensing_time_test_$suffix",
                    ).any { context.applicationContext.getSharedPreferences(it, Context.MODE_PRIVATE).contains("record") }
                },
            )
        }

        internal fun destroyForTesting(context: Context, suffix: String) {
            val fileName = "melsazo_licensing_identity_test_$suffix"
            val keyAlias = "com.melsazo.app.licensing.identity.test.$suffix"
            LicensingEncryptedRecord(context.applicationContext, fileName, keyAlias).destroyForTesting()
        }
    }
}

/*
 * Keeps each connection's secret in SharedPreferences as an encrypted string, using an AES-256/GCM
 * key held in the Android Keystore under one alias. Saving encodes the secret with
 * SecretPayloadCodec, encrypts it with associated data built from the schema version, connection
 * type and id, and stores "v2.iv.ciphertext.tag" under the id. Loading reverses this and, on any
 * failure, deletes the entry; key-related failures also delete the key so that a fresh one is
 * generated later. All preference and keystore work runs on Dispatchers.IO, and writes use commit
 * so each one reports success as a Boolean.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionSecretMaterial
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.domain.connection.SecureConnectionStorage
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encrypts connection secret JSON with an AndroidKeyStore AES/GCM key.
 */
class AndroidKeystoreConnectionStorage private constructor(
    private val preferences: SharedPreferences,
    private val keyAlias: String,
) : SecureConnectionStorage {

    /**
     * The Boolean from saveInternal is dropped here, so callers of save get no success signal.
     */
    override suspend fun save(
        connectionId: ConnectionId,
        secret: ConnectionSecretMaterial,
    ) {
        saveInternal(connectionId, secret)
    }

    override suspend fun load(
        connectionId: ConnectionId,
        type: ConnectionType,
    ): ConnectionSecretMaterial? = withContext(Dispatchers.IO) {
        // A missing entry returns null without touching the keystore.
        val encoded = preferences.getString(connectionId.value, null) ?: return@withContext null
        // Key exceptions remove the entry and the key, so the next getOrCreateKey generates a new
        // one. Entries encrypted under the old key then fail their tag check on their own next
        // load and are removed by the generic branch, which keeps the key.
        try {
            decrypt(connectionId, type, encoded)
        } catch (exception: KeyPermanentlyInvalidatedException) {
            removeInternalBlocking(connectionId)
            discardUnusableKey()
            null
        } catch (exception: InvalidKeyException) {
            removeInternalBlocking(connectionId)
            discardUnusableKey()
            null
        } catch (exception: UnrecoverableKeyException) {
            removeInternalBlocking(connectionId)
            discardUnusableKey()
            null
        } catch (exception: Exception) {
            removeInternalBlocking(connectionId)
            null
        }
    }

    override suspend fun remove(connectionId: ConnectionId) {
        removeInternal(connectionId)
    }

    /**
     * Returns the commit result, or false on any exception, with nothing written. The IV is not
     * supplied, so the provider generates it, and it must come back as 12 bytes or the require
     * fails into false.
     */
    internal suspend fun saveInternal(
        connectionId: ConnectionId,
        secret: ConnectionSecretMaterial,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val key = getOrCreateKey()
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = requireNotNull(cipher.iv)
            require(iv.size == GCM_IV_BYTES)
            // The schema version is fixed at 2, matching decrypt's default, so an entry reads back
            // only with the same id, type and version.
            cipher.updateAAD(aad(connectionId, secret.type, 2))
            val plaintext = SecretPayloadCodec.encode(secret).toByteArray(Charsets.UTF_8)
            val encrypted = cipher.doFinal(plaintext)
            require(encrypted.size > GCM_TAG_BYTES)
            // doFinal appends the 16-byte tag. For example, a 40-byte plaintext gives 56 bytes:
            // the ciphertext is bytes 0 to 40 and the tag is bytes 40 to 56.
            val ciphertext = encrypted.copyOfRange(0, encrypted.size - GCM_TAG_BYTES)
            val tag = encrypted.copyOfRange(encrypted.size - GCM_TAG_BYTES, encrypted.size)
            // NO_WRAP keeps newlines out, and standard Base64 has no '.', so decrypt's split
            // yields exactly four parts.
            val encoded = listOf(
                SECRET_FORMAT_VERSION,
                Base64.encodeToString(iv, Base64.NO_WRAP),
                Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                Base64.encodeToString(tag, Base64.NO_WRAP),
            ).joinToString(".")
            preferences.edit().putString(connectionId.value, encoded).commit()
        } catch (exception: Exception) {
            false
        }
    }

    internal suspend fun removeInternal(connectionId: ConnectionId): Boolean = withContext(Dispatchers.IO) {
        removeInternalBlocking(connectionId)
    }

    /**
     * Returns the raw encoded string, which restore can later put back as it is.
     */
    internal suspend fun snapshot(connectionId: ConnectionId): String? = withContext(Dispatchers.IO) {
        preferences.getString(connectionId.value, null)
    }

    /**
     * A null value removes the entry; otherwise the string is written verbatim with no
     * re-encryption. This lets a caller roll back to the state captured by snapshot.
     */
    internal suspend fun restore(connectionId: ConnectionId, encoded: String?): Boolean = withContext(Dispatchers.IO) {
        val editor = preferences.edit()
        if (encoded == null) editor.remove(connectionId.value) else editor.putString(connectionId.value, encoded)
        editor.commit()
    }

    /**
     * The version argument lets a test check that a mismatched associated-data version is
     * rejected. Failure gives false and, unlike load, leaves the entry in place.
     */
    internal suspend fun canDecryptForTesting(
        connectionId: ConnectionId,
        type: ConnectionType,
        schemaVersion: Int,
    ): Boolean = withContext(Dispatchers.IO) {
        val encoded = preferences.getString(connectionId.value, null) ?: return@withContext false
        runCatching { decrypt(connectionId, type, encoded, schemaVersion) }.isSuccess
    }

    internal suspend fun discardKeyForTesting() = withContext(Dispatchers.IO) {
        discardUnusableKey()
    }

    /**
     * Empties this instance's preferences file and deletes its key.
     */
    internal suspend fun clearForTesting() = withContext(Dispatchers.IO) {
        preferences.edit().clear().commit()
        discardUnusableKey()
    }

    private fun decrypt(
        connectionId: ConnectionId,
        expectedType: ConnectionType,
        encoded: String,
        schemaVersion: Int = 2,
    ): ConnectionSecretMaterial {
        // Validates the layout and sizes before any cryptography, then rejoins the ciphertext and
        // tag because GCM decryption expects them concatenated. If the key is absent,
        // getOrCreateKey makes a new one and the tag check fails.
        val parts = encoded.split('.')
        require(parts.size == 4 && parts[0] == SECRET_FORMAT_VERSION)
        val iv = Base64.decode(parts[1], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
        val tag = Base64.decode(parts[3], Base64.NO_WRAP)
        require(iv.size == GCM_IV_BYTES && tag.size == GCM_TAG_BYTES)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(aad(connectionId, expectedType, schemaVersion))
        val plaintext = cipher.doFinal(ciphertext + tag)
        return SecretPayloadCodec.decode(String(plaintext, Charsets.UTF_8), expectedType)
    }

    /**
     * The AndroidKeyStore must be loaded with null before lookup. A missing alias yields a new
     * 256-bit key limited to GCM with no padding, for encryption and decryption.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        keyStore.load(null)
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(AES_KEY_SIZE_BITS)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Associated data binding an entry to its schema version, connection type and id.
     */
    private fun aad(
        connectionId: ConnectionId,
        type: ConnectionType,
        schemaVersion: Int,
    ): ByteArray = "v$schemaVersion|${type.storageKey}|${connectionId.value}".toByteArray(Charsets.UTF_8)

    /**
     * commit writes synchronously and returns true only when the removal was persisted.
     */
    private fun removeInternalBlocking(connectionId: ConnectionId): Boolean =
        preferences.edit().remove(connectionId.value).commit()

    /**
     * Errors are swallowed, so callers proceed whether or not a key existed.
     */
    private fun discardUnusableKey() {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            keyStore.load(null)
            keyStore.deleteEntry(keyAlias)
        } catch (exception: Exception) {
            // The key can already be absent.
        }
    }

    /**
     * GCM_TAG_BITS is 16 × 8 = 128, the tag length passed to GCMParameterSpec.
     */
    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val DEFAULT_KEY_ALIAS = "com.melsazo.app.connection.secrets.v2"
        private const val SECRET_FORMAT_VERSION = "v2"
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BYTES = 16
        private const val GCM_TAG_BITS = GCM_TAG_BYTES * 8
        private const val AES_KEY_SIZE_BITS = 256

        /**
         * Uses the application context, so the instance holds no shorter-lived context, along with
         * the production file name and alias.
         */
        fun create(context: Context): AndroidKeystoreConnectionStorage =
            AndroidKeystoreConnectionStorage(
                preferences = context.applicationContext.getSharedPreferences(
                    "melsazo_encrypted_connection_secrets_v2",
                    Context.MODE_PRIVATE,
                ),
                keyAlias = DEFAULT_KEY_ALIAS,
            )

        /**
         * The testId gives each test its own preferences file and key alias, isolated from other
         * tests and from production data.
         */
        internal fun createForTesting(
            context: Context,
            testId: String,
        ): AndroidKeystoreConnectionStorage =
            AndroidKeystoreConnectionStorage(
                preferences = context.applicationContext.getSharedPreferences(
                    "melsazo_encrypted_connection_test_$testId",
                    Context.MODE_PRIVATE,
                ),
                keyAlias = "com.melsazo.app.connection.test.$testId",
            )
    }
}

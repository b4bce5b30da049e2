/*
 * Keeps one string encrypted in a private preferences file, under an AES-256-GCM key held in the
 * Android keystore. write encrypts with an IV chosen by the cipher and stores "v1.", the Base64
 * IV, "." and the Base64 ciphertext. read splits that record, checks it and decrypts it. Both
 * methods bind the file name and format version as associated data.
 */
package com.melsazo.app.shared.license

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One-record, versioned, authenticated AndroidKeyStore AES-256-GCM record
 * with a generated IV and synchronous preference commits. The stored value
 * is never logged.
 */
internal class LicensingEncryptedRecord(
    context: Context,
    private val fileName: String,
    private val keyAlias: String
) {
    private val preferences =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun read(): String? {
        val record = preferences.getString("record", null) ?: return null
        val segments = record.split('.')
        // A stored value of any other shape throws IllegalArgumentException; only a missing entry
        // gives null.
        require(segments.size == 3 && segments[0] == "v1")
        val iv = Base64.decode(segments[1], Base64.NO_WRAP)
        require(iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad())
        // doFinal checks the 128-bit tag, so a changed ciphertext, IV or associated data throws
        // instead of returning text.
        return String(cipher.doFinal(Base64.decode(segments[2], Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }

    fun write(value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The initialized platform IV must never be caller supplied or reused.
        val iv = cipher.iv
        require(iv.size == 12)
        cipher.updateAAD(aad())
        val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        val record = "v1." +
            Base64.encodeToString(iv, Base64.NO_WRAP) + "." +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // commit writes synchronously and returns false on failure, and check turns that into an
        // IllegalStateException.
        check(preferences.edit().putString("record", record).commit())
    }

    fun delete() {
        check(preferences.edit().remove("record").commit())
    }

    fun destroyForTesting() {
        preferences.edit().clear().commit()
        KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }.deleteEntry(keyAlias)
    }

    /**
     * A record copied into another file name fails authentication on read.
     */
    private fun aad(): ByteArray = "$fileName|record|v1".toByteArray(StandardCharsets.UTF_8)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}

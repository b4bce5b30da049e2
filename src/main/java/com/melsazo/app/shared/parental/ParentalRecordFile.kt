/*
 * Frames a string map as one version byte, a 32-byte SHA-256 digest of the JSON, then the UTF-8
 * JSON itself. Decode checks this layout before parsing, so encode and decode must agree on it.
 */
package com.melsazo.app.shared.parental

import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Versioned byte framing; the SHA-256 digest rejects torn or corrupt records. */
internal object ParentalRecordFile {
    private const val DIGEST_BYTES = 32
    private const val VERSION = 1.toByte()

    fun encode(records: Map<String, String>): ByteArray {
        val json = Json.encodeToString(records).encodeToByteArray()
        return byteArrayOf(VERSION) + digest(json) + json
    }

    fun decode(bytes: ByteArray): Map<String, String> {
        // A record of 33 bytes or fewer, or one with another version byte, throws
        // IllegalArgumentException.
        require(bytes.size > 1 + DIGEST_BYTES && bytes[0] == VERSION)
        val json = bytes.copyOfRange(1 + DIGEST_BYTES, bytes.size)
        // A digest mismatch throws instead of returning partly read data.
        require(MessageDigest.isEqual(bytes.copyOfRange(1, 1 + DIGEST_BYTES), digest(json)))
        return Json.decodeFromString(json.decodeToString(throwOnInvalidSequence = true))
    }

    private fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}

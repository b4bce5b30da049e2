/*
 * Turns an artwork server URL into a short salted SHA-256 id of its scheme, lowercase host and
 * port, so logs can tell servers apart without printing them.
 */
package com.melsazo.app

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The default salt is random per instance, so ids match only within one instance.
 */
class ArtworkServerIds(private val salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)) {
    fun idFor(url: String?): String {
        // Null or unparsable URLs give "unknown".
        val parsed = url?.toHttpUrlOrNull() ?: return "unknown"
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(salt)
            update("${parsed.scheme}://${parsed.host.lowercase()}:${parsed.port}".toByteArray())
            digest()
        }
        // First four bytes become eight hex characters.
        return digest.take(4).joinToString("") { "%02x".format(it) }
    }
}

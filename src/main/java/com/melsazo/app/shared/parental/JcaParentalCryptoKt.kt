/*
 * Computes one 32-byte PBKDF2 block keyed by the secret's UTF-8 bytes. The first U is the HMAC of
 * the salt followed by block index 1, each later U is the HMAC of the previous U, and all U values
 * are XORed into the output.
 */
@file:JvmName("JcaParentalCryptoKt")

package com.melsazo.app.shared.parental

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** PBKDF2-HMAC-SHA256 (first block only) fallback for providers without PBKDF2WithHmacSHA256. */
fun pbkdf2Sha256Block(secret: String, salt: ByteArray, iterations: Int): ByteArray {
    val hmac = Mac.getInstance("HmacSHA256")
    val secretBytes = secret.encodeToByteArray()
    try {
        hmac.init(SecretKeySpec(secretBytes, "HmacSHA256"))
    } finally {
        secretBytes.fill(0)
    }
    hmac.update(salt)
    val u = hmac.doFinal(byteArrayOf(0, 0, 0, 1))
    val output = u.copyOf()
    try {
        repeat(iterations - 1) {
            hmac.update(u)
            // update has already consumed u, so doFinal can overwrite it in place with the next U.
            hmac.doFinal(u, 0)
            for (i in output.indices) output[i] = (output[i].toInt() xor u[i].toInt()).toByte()
        }
    } finally {
        u.fill(0)
    }
    return output
}

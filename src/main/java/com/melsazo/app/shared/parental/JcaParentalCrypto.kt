/*
 * Generates random recovery codes, and creates and checks salted PBKDF2-HMAC-SHA256 verifiers for
 * parental secrets. A verifier pairs a fresh 16-byte salt with the derived hash. Matching
 * re-derives with the stored salt and compares in constant time. Derivation uses the platform key
 * factory, or pbkdf2Sha256Block when that algorithm is absent.
 */
package com.melsazo.app.shared.parental

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object JcaParentalCrypto : ParentalCrypto {
    private const val ITERATIONS = 600_000
    private const val SHA256_PBKDF2 = "PBKDF2WithHmacSHA256"
    private val random = SecureRandom()

    override fun generateRecoveryCode(): String {
        // Thirty-two symbols give 5 bits per character, so a 20-character code holds 100 bits.
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        return buildString(20) {
            repeat(20) { append(alphabet[random.nextInt(alphabet.length)]) }
        }
    }

    override fun verifier(secret: String): ParentalVerifier {
        val salt = ByteArray(16).also(random::nextBytes)
        return ParentalVerifier(salt, derive(secret, salt))
    }

    override fun matches(secret: String, verifier: ParentalVerifier): Boolean {
        val other = derive(secret, verifier.salt)
        return try {
            MessageDigest.isEqual(verifier.hash, other)
        } finally {
            other.fill(0)
        }
    }

    private fun derive(secret: String, salt: ByteArray): ByteArray {
        val factory = try {
            SecretKeyFactory.getInstance(SHA256_PBKDF2)
        } catch (_: NoSuchAlgorithmException) {
            return pbkdf2Sha256Block(secret, salt, ITERATIONS)
        }
        val chars = secret.toCharArray()
        // A 256-bit key length gives a 32-byte hash, the same size as the fallback's single
        // HMAC-SHA256 block.
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        chars.fill('\u0000')
        return try {
            factory.generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}

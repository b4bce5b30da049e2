/*
 * Exercises EntitlementVerifier with real ES256 signatures. verify builds a compact token from a
 * given header and a fixed claim set, signs it with a key that is not the registered one, and
 * returns the failure reason. The signature can never match, so each expected result shows which
 * check fires first: header shape and key lookup answer before the signature is checked.
 */
package com.melsazo.app.shared.license

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The header and signature checks come before any claim is read. The registered key's private
 * half is dropped at once, so no token here can pass; the tokens are signed by another throwaway
 * key only to be refused.
 */
class EntitlementVerifierTest {
    /**
     * Each call makes a new P-256 key pair.
     */
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * PEM text of a fresh public key, Base64 wrapped at 64 characters per line.
     */
    private val registered = PublicKeyMaterial(
        "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keyPair().public.encoded) +
            "\n-----END PUBLIC KEY-----",
    )
    private val clock = object : LicensingClock {
        override fun wallTimeMillis() = 1_768_471_200_000L
        override fun elapsedRealtimeMillis() = 0L
    }
    private val verifier = EntitlementVerifier(
        MapPublicKeyRegistry(mapOf("forge-es256-2026-01" to registered)),
        JcaEs256SignatureVerifier(),
        clock,
    )
    /**
     * A second, unrelated key, so its signatures cannot verify against the registered key.
     */
    private val signer: PrivateKey = keyPair().private

    /**
     * Base64url without padding, the encoding used by compact token segments.
     */
    private fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    private fun verify(header: String): EntitlementFailure? {
        val input = encode(header) + "." + encode("""{"ver":1,"installationId":"installation"}""")
        // The P1363 format gives the fixed-length concatenation of r and s that ES256 tokens
        // carry, not the DER encoding that plain SHA256withECDSA produces.
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(signer)
            update(input.toByteArray())
            sign()
        }
        val token = input + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
        // A result that is not Invalid yields null, which fails the equality checks below.
        return (verifier.verify(UntrustedEntitlementJws(token), "installation") as? EntitlementVerification.Invalid)?.reason
    }

    @Test
    fun headerMustNameEs256JwtAndAKnownKeyWithoutCrit() {
        // In order: a wrong alg, a missing typ, a missing kid and a crit member each give
        // InvalidHeader. A well-formed header whose kid is not registered gives UnknownKeyId.
        assertEquals(EntitlementFailure.InvalidHeader, verify("""{"alg":"HS256","typ":"JWT","kid":"forge-es256-2026-01"}"""))
        assertEquals(EntitlementFailure.InvalidHeader, verify("""{"alg":"ES256","kid":"forge-es256-2026-01"}"""))
        assertEquals(EntitlementFailure.InvalidHeader, verify("""{"alg":"ES256","typ":"JWT"}"""))
        assertEquals(
            EntitlementFailure.InvalidHeader,
            verify("""{"alg":"ES256","typ":"JWT","kid":"forge-es256-2026-01","crit":["exp"]}"""),
        )
        assertEquals(EntitlementFailure.UnknownKeyId, verify("""{"alg":"ES256","typ":"JWT","kid":"forge-es256-2099-01"}"""))
    }

    @Test
    fun signatureByAnotherKeyIsRefused() {
        // A header that passes every check reaches the signature check, which rejects the foreign
        // key's signature.
        assertEquals(EntitlementFailure.InvalidSignature, verify("""{"alg":"ES256","typ":"JWT","kid":"forge-es256-2026-01"}"""))
    }
}

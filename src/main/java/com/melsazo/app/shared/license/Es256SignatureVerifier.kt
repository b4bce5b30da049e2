package com.melsazo.app.shared.license

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException

// Verifies a DER-encoded ES256 (P-256, SHA-256) signature over the signing
// input. The caller treats any thrown exception as an invalid signature.
fun interface Es256SignatureVerifier {
    /**
     * Checked exceptions are declared for Java callers. EntitlementVerifier catches any Exception
     * regardless.
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class,
        InvalidParameterSpecException::class,
    )
    /**
     * Returns false for a well-formed signature that does not match the key and input.
     */
    fun verify(
        key: PublicKeyMaterial,
        signingInput: ByteArray,
        derSignature: ByteArray,
    ): Boolean
}

package com.melsazo.app.shared.license

import java.security.Signature

/**
 * ES256 through the platform's SHA256withECDSA. The key must be a P-256 public key in PEM form.
 */
class JcaEs256SignatureVerifier : Es256SignatureVerifier {
    override fun verify(
        key: PublicKeyMaterial,
        signingInput: ByteArray,
        derSignature: ByteArray,
    ): Boolean = Signature.getInstance("SHA256withECDSA").run {
        initVerify(parseP256PublicKey(key))
        update(signingInput)
        verify(derSignature)
    }
}

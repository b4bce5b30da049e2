/*
 * Builds an entitlement verifier from the app's public key registry, an ES256 signature checker
 * and a licensing clock, and parses PEM public keys while rejecting any key not on the P-256
 * curve.
 */
package com.melsazo.app.shared.license

import android.content.Context
import android.util.Base64
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec

fun createAndroidEntitlementVerifier(
    context: Context,
    clock: LicensingClock = AndroidLicensingClock(),
): EntitlementVerifier = EntitlementVerifier(
    keys = AndroidPublicKeyRegistry.create(context),
    signatures = JcaEs256SignatureVerifier(),
    clock = clock,
)

internal fun parseP256PublicKey(material: PublicKeyMaterial): ECPublicKey {
    val lines = material.pem.trim().lines()
    // Expects the PEM armor as the exact first and last lines after trimming, with at least one
    // body line between them; a failure throws IllegalArgumentException.
    require(lines.size >= 3 && lines.first() == "-----BEGIN PUBLIC KEY-----" && lines.last() == "-----END PUBLIC KEY-----")
    val encoded = lines.subList(1, lines.lastIndex).joinToString(separator = "")
    require(encoded.isNotEmpty())
    val encoded64 = Base64.decode(encoded, Base64.DEFAULT)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded64)) as ECPublicKey
    val expectedCurve = AlgorithmParameters.getInstance("EC")
    expectedCurve.init(ECGenParameterSpec("secp256r1"))
    val expected = expectedCurve.getParameterSpec(ECParameterSpec::class.java)
    val actual = key.params
    // Compares every curve parameter with secp256r1, so a valid EC key on another curve is
    // rejected.
    require(
        actual.order == expected.order &&
            actual.cofactor == expected.cofactor &&
            actual.generator == expected.generator &&
            actual.curve == expected.curve,
    )
    return key
}

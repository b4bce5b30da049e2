/*
 * Checks a compact ES256 JWS entitlement token and returns either a trial or lifetime entitlement
 * or one specific failure reason. verify splits the token and base64url-decodes its three segments
 * with decodeBase64Url, checks the header, finds the key by kid in the registry, converts the raw
 * signature with joseEs256ToDer and passes it to the injected signature verifier. Payload claims
 * are parsed only after the signature holds. Checks run in a fixed order, and the first one that
 * fails decides the returned reason. Claim times are epoch seconds, while the reference time is
 * epoch milliseconds, taken from the licensing clock by default.
 */
package com.melsazo.app.shared.license

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

class EntitlementVerifier(
    private val keys: PublicKeyRegistry,
    private val signatures: Es256SignatureVerifier,
    private val clock: LicensingClock,
) {
    /**
     * The reference time is a parameter so a token can be judged at a chosen instant; the whole
     * check runs inside the token's use block, and each failure returns early from that block.
     */
    fun verify(
        jws: UntrustedEntitlementJws,
        expectedInstallationId: String,
        referenceTimeMillis: Long = clock.wallTimeMillis(),
    ): EntitlementVerification = jws.use { compact ->
        if (compact.length > MAX_JWS_LENGTH) return@use invalid(EntitlementFailure.MalformedJws)
        // A limit of 4 keeps any fourth segment apart, so a token with extra dots yields four
        // parts and is rejected.
        val parts = compact.split('.', limit = 4)
        if (parts.size != 3 || parts.any { it.isEmpty() }) return@use invalid(EntitlementFailure.MalformedJws)
        val header = decodeBase64Url(parts[0], MAX_HEADER_BYTES) ?: return@use invalid(EntitlementFailure.MalformedJws)
        val payload = decodeBase64Url(parts[1], MAX_PAYLOAD_BYTES) ?: return@use invalid(EntitlementFailure.MalformedJws)
        // Using the exact signature size as the cap bounds the encoded segment at 86 characters.
        val rawSignature = decodeBase64Url(parts[2], ES256_SIGNATURE_BYTES)
            ?: return@use invalid(EntitlementFailure.MalformedJws)
        // The decoder only caps the size, so a shorter segment must be rejected here; for example,
        // 43 characters decode to 32 bytes.
        if (rawSignature.size != ES256_SIGNATURE_BYTES) return@use invalid(EntitlementFailure.MalformedJws)

        val headerObject = parseObject(header) ?: return@use invalid(EntitlementFailure.MalformedJws)
        // Any header that names crit or b64 is refused, whatever the value.
        if (headerObject.string("alg") != "ES256" ||
            headerObject.string("typ") != "JWT" ||
            headerObject.containsKey("crit") ||
            headerObject.containsKey("b64")
        ) return@use invalid(EntitlementFailure.InvalidHeader)
        val keyId = headerObject.string("kid")?.takeIf(String::isNotBlank)
            ?: return@use invalid(EntitlementFailure.InvalidHeader)
        val key = keys.find(keyId) ?: return@use invalid(EntitlementFailure.UnknownKeyId)

        // The signature covers the base64url text of header and payload as received, not their
        // decoded bytes.
        val signingInput = "${parts[0]}.${parts[1]}".encodeToByteArray()
        // Any exception from the DER conversion or from the verifier counts as a bad signature
        // instead of propagating.
        val signatureValid = try {
            signatures.verify(key, signingInput, joseEs256ToDer(rawSignature))
        } catch (_: Exception) {
            false
        }
        if (!signatureValid) return@use invalid(EntitlementFailure.InvalidSignature)

        // A payload that is not a JSON object fails as invalid claims.
        val claims = parseObject(payload) ?: return@use invalid(EntitlementFailure.InvalidClaims)
        // ver must be the JSON number 1; the string "1" fails because integer skips string
        // primitives.
        if (claims.integer("ver") != 1 || claims.string("jti").isNullOrBlank()) {
            return@use invalid(EntitlementFailure.InvalidClaims)
        }
        if (claims.string("iss") != "issuer.example") {
            return@use invalid(EntitlementFailure.InvalidIssuer)
        }
        if (claims.string("aud") != "melsazo") {
            return@use invalid(EntitlementFailure.InvalidAudience)
        }
        // The installation id placed in a valid result is the caller's expected id, which equals
        // this claim once this check passes.
        if (claims.string("installationId") != expectedInstallationId) {
            return@use invalid(EntitlementFailure.InstallationMismatch)
        }
        if (claims.string("product") != "melsazo") {
            return@use invalid(EntitlementFailure.InvalidProduct)
        }
        if (claims.string("status") != "active") {
            return@use invalid(EntitlementFailure.InactiveEntitlement)
        }
        val features = claims["features"] as? JsonArray
            ?: return@use invalid(EntitlementFailure.MissingPlaybackFeature)
        // Non-string entries in features are ignored; at least one entry must be the string
        // playback.
        if (features.none { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content == "playback" }) {
            return@use invalid(EntitlementFailure.MissingPlaybackFeature)
        }
        val issuedAt = claims.timestamp("iat") ?: return@use invalid(EntitlementFailure.InvalidTemporalClaims)
        val refreshAfter = claims.timestamp("refreshAfter")
            ?: return@use invalid(EntitlementFailure.InvalidTemporalClaims)
        val offlineValidUntil = claims.timestamp("offlineValidUntil")
            ?: return@use invalid(EntitlementFailure.InvalidTemporalClaims)
        // Example: iat 1000, refreshAfter 1000 and offlineValidUntil 1001 pass, but
        // offlineValidUntil 1000 fails because the offline window must end strictly after issue.
        if (issuedAt <= 0 || refreshAfter < issuedAt || offlineValidUntil <= issuedAt) {
            return@use invalid(EntitlementFailure.InvalidTemporalClaims)
        }
        // Integer division truncates, so a reference of 1_999 ms counts as second 1.
        val nowSeconds = referenceTimeMillis / 1_000L
        // Tolerates up to 300 seconds of skew: with now at 1000, iat 1300 passes and 1301 fails.
        if (issuedAt > nowSeconds + MAX_FUTURE_IAT_SECONDS) {
            return@use invalid(EntitlementFailure.FutureIssuedAt)
        }
        // Freshness only labels the result; reaching refreshAfter does not by itself make the
        // token invalid.
        val freshness = if (nowSeconds < refreshAfter) {
            EntitlementFreshness.BeforeRefresh
        } else {
            EntitlementFreshness.RefreshDue
        }
        when (claims.string("type")) {
            "trial" -> {
                val trialExpiresAt = claims.timestamp("trialExpiresAt")
                    ?: return@use invalid(EntitlementFailure.InvalidTemporalClaims)
                // A trial's offline window may not outlast the trial, so offlineValidUntil must be
                // at or before trialExpiresAt.
                if (trialExpiresAt < issuedAt || offlineValidUntil > trialExpiresAt) {
                    return@use invalid(EntitlementFailure.InvalidTemporalClaims)
                }
                // Trial expiry is checked first, so when both limits have passed the reason is
                // TrialExpired.
                if (nowSeconds >= trialExpiresAt) return@use invalid(EntitlementFailure.TrialExpired)
                if (nowSeconds >= offlineValidUntil) return@use invalid(EntitlementFailure.ExpiredOfflineWindow)
                EntitlementVerification.Valid(
                    VerifiedEntitlement.Trial(
                        installationId = expectedInstallationId,
                        issuedAtEpochSeconds = issuedAt,
                        refreshAfterEpochSeconds = refreshAfter,
                        offlineValidUntilEpochSeconds = offlineValidUntil,
                        trialExpiresAtEpochSeconds = trialExpiresAt,
                        freshness = freshness,
                        token = jws,
                    ),
                )
            }
            "lifetime" -> {
                // A lifetime token needs a non-blank licenseId, and only its offline window limits
                // it in time.
                val licenseId = claims.string("licenseId")?.takeIf(String::isNotBlank)
                    ?: return@use invalid(EntitlementFailure.InvalidClaims)
                if (nowSeconds >= offlineValidUntil) return@use invalid(EntitlementFailure.ExpiredOfflineWindow)
                EntitlementVerification.Valid(
                    VerifiedEntitlement.Lifetime(
                        installationId = expectedInstallationId,
                        issuedAtEpochSeconds = issuedAt,
                        refreshAfterEpochSeconds = refreshAfter,
                        offlineValidUntilEpochSeconds = offlineValidUntil,
                        licenseId = licenseId,
                        freshness = freshness,
                        token = jws,
                    ),
                )
            }
            else -> invalid(EntitlementFailure.UnsupportedEntitlementType)
        }
    }

    private fun invalid(reason: EntitlementFailure) = EntitlementVerification.Invalid(reason)

    /**
     * Invalid UTF-8 and bad JSON both throw, and like a non-object top level such as an array,
     * they yield null.
     */
    private fun parseObject(bytes: ByteArray): JsonObject? = try {
        Json.parseToJsonElement(
            bytes.decodeToString(throwOnInvalidSequence = true),
        ) as? JsonObject
    } catch (_: Exception) {
        null
    }

    /**
     * Gives null for a missing key, a non-primitive or a number, so numeric values never pass as
     * strings.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.integer(name: String): Int? =
        (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull

    /**
     * Accepts only unquoted numbers that parse as a Long; a fractional value such as 1.5 gives
     * null.
     */
    private fun JsonObject.timestamp(name: String): Long? =
        (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

    companion object {
        /**
         * These caps limit the work done on oversized input; the header and payload caps count
         * decoded bytes.
         */
        private const val MAX_JWS_LENGTH = 32_768
        private const val MAX_HEADER_BYTES = 4_096
        private const val MAX_PAYLOAD_BYTES = 16_384
        private const val MAX_FUTURE_IAT_SECONDS = 300L
    }
}

// RFC 4648 base64url without padding; '=', '+' and '/' are rejected.
internal fun decodeBase64Url(segment: String, maxBytes: Int): ByteArray? {
    // A length of 1 mod 4 leaves 6 bits, too few for a byte, so no unpadded encoding has it.
    if (segment.isEmpty() || segment.length % 4 == 1) return null
    // This is the ceiling of maxBytes * 4 / 3; for 64 bytes it is 86 characters.
    val maxEncodedLength = (maxBytes.toLong() * 4L + 2L) / 3L
    if (segment.length > maxEncodedLength) return null
    // This upper bound on output size is 64 for 86 characters; the buffer is trimmed to outIndex
    // at the end.
    val out = ByteArray(segment.length * 3 / 4)
    var bits = 0
    var bitCount = 0
    var outIndex = 0
    for (character in segment) {
        val code = character.code
        val value = when (code) {
            in 'A'.code..'Z'.code -> code - 'A'.code
            in 'a'.code..'z'.code -> code - 'a'.code + 26
            in '0'.code..'9'.code -> code - '0'.code + 52
            '-'.code -> 62
            '_'.code -> 63
            else -> return null
        }
        // Keeping the low 16 bits is enough, because at most 13 pending bits are needed at once.
        bits = ((bits shl 6) or value) and 0xFFFF
        bitCount += 6
        if (bitCount >= 8) {
            bitCount -= 8
            // Emits the top 8 pending bits; toByte drops anything above them.
            out[outIndex++] = (bits shr bitCount).toByte()
        }
    }
    // Leftover bits of a final partial group must be zero.
    if (bitCount > 0 && ((1 shl bitCount) - 1 and bits) != 0) return null
    return out.copyOf(outIndex).takeIf { it.size <= maxBytes }
}

// Converts a raw R||S ES256 signature into an ASN.1 DER SEQUENCE of two
// INTEGERs. Leading zero bytes are stripped, and a zero byte is prepended
// when the high-order bit is set so the INTEGER stays positive.
internal fun joseEs256ToDer(signature: ByteArray): ByteArray {
    // R occupies the first 32 bytes and S the last 32, so the input must be exactly 64 bytes.
    require(signature.size == ES256_SIGNATURE_BYTES)
    fun integer(offset: Int): ByteArray {
        val raw = signature.copyOfRange(offset, offset + 32)
        // An all-zero half falls back to index 31 and keeps one zero byte, so the INTEGER is never
        // empty.
        val firstNonZero = raw.indexOfFirst { it != 0.toByte() }.takeIf { it >= 0 } ?: 31
        var value = raw.copyOfRange(firstNonZero, raw.size)
        // Example: an R whose first byte is 0x80 becomes 33 bytes, encoded as 02 21 00 80 and so
        // on.
        if ((value[0].toInt() and 0x80) != 0) value = byteArrayOf(0) + value
        return byteArrayOf(INTEGER_TAG.toByte(), value.size.toByte()) + value
    }
    val content = integer(0) + integer(32)
    // One-byte lengths suffice: each INTEGER is at most 35 bytes, so the content is at most 70,
    // below the short-form DER limit of 128.
    return byteArrayOf(SEQUENCE_TAG.toByte(), content.size.toByte()) + content
}

private const val ES256_SIGNATURE_BYTES = 64
private const val INTEGER_TAG = 0x02
private const val SEQUENCE_TAG = 0x30

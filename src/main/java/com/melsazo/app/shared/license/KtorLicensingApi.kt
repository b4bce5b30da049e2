/*
 * Sends the app's licensing calls as JSON POST requests through a Ktor client and turns each HTTP
 * reply into a typed success or failure. Each of the three public calls builds a payload and hands
 * it to send. send records diagnostic stages, reads a size-capped body and parses it as a JSON
 * object, then either passes it to a per-call parser or maps the status to an error. The parsers
 * check the envelope and each field they use, and return null on any mismatch, which send reports
 * as a malformed response.
 */
package com.melsazo.app.shared.license

import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds no mutable state; the client and diagnostics sink are supplied by the caller, with
 * diagnostics defaulting to LicensingDiagnostics.None.
 */
class KtorLicensingApi(
    private val client: HttpClient,
    private val diagnostics: LicensingDiagnostics = LicensingDiagnostics.None,
) : LicensingApi {
    /**
     * Both 200 and 201 are accepted, but created is true only for 201, so a 200 reply is reported
     * as an already existing installation.
     */
    override suspend fun register(request: RegistrationRequest): LicensingApiResult<InstallationResponse> = send(
        path = "installations",
        payload = buildJsonObject {
            put("installationId", request.identity.id)
            request.identity.secret.use { put("installationSecret", it) }
            put("platform", request.platform.wireValue)
            put("appVersion", request.appVersion)
            // When there is no signal the key is left out entirely rather than sent as JSON null.
            request.trialDeviceSignal?.let { signal ->
                put(
                    "trialDeviceSignal",
                    buildJsonObject {
                        put("scheme", signal.scheme)
                        signal.useValue { put("value", it) }
                    },
                )
            }
        },
        successStatuses = setOf(200, 201),
    ) { body, status -> parseInstallation(body, request.identity.id, created = status == 201) }

    /**
     * Only 200 counts as success here, and the result always carries created = false.
     */
    override suspend fun refresh(identity: InstallationIdentity): LicensingApiResult<InstallationResponse> = send(
        path = "installations/${identity.id}/entitlement",
        payload = secretBody(identity),
        successStatuses = setOf(200),
    ) { body, _ -> parseInstallation(body, identity.id, created = false) }

    /**
     * Only 201 counts as success, so a 200 reply falls through to UnexpectedStatus(200).
     */
    override suspend fun requestActivationCode(identity: InstallationIdentity): LicensingApiResult<ActivationCodeResponse> =
        send(
            path = "installations/${identity.id}/activation-codes",
            payload = secretBody(identity),
            successStatuses = setOf(201),
        ) { body, _ -> parseActivation(body) }

    private fun secretBody(identity: InstallationIdentity) = buildJsonObject {
        identity.secret.use { put("installationSecret", it) }
    }

    /**
     * parseSuccess gets the decoded object and the status and returns null to reject it. Stages
     * are recorded in order: HttpPrepare, HttpSend, the response status, HttpBodyRead, then a
     * decode stage and possibly a parse failure.
     */
    private suspend fun <T : Any> send(
        path: String,
        payload: kotlinx.serialization.json.JsonObject,
        successStatuses: Set<Int>,
        parseSuccess: (kotlinx.serialization.json.JsonObject, status: Int) -> T?,
    ): LicensingApiResult<T> = try {
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpPrepare))
        val statement = client.preparePost("$BASE_URL/$path") {
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
        }
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpSend))
        statement.execute { response ->
            diagnostics.record(LicensingDiagnosticEvent.HttpResponse(response.status.value))
            // Read before the body so that both the oversized and the normal 429 paths can use it.
            val retryAfter = response.headers[HttpHeaders.RetryAfter]
            val channel = response.bodyAsChannel()
            // Reads one byte past the limit so oversized bodies can be detected.
            val body = try {
                // With the 65,536-byte limit this reads at most 65,537 bytes, so a 65,537-byte
                // result means the reply was over the limit.
                channel.readRemaining(MAX_RESPONSE_BYTES + 1L).readBytes()
            } finally {
                // Runs whether or not the read threw, discarding anything left unread on the
                // channel.
                channel.cancel(null)
            }
            diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpBodyRead))
            // An oversized body is never parsed; 429 is still reported as rate-limited because its
            // hint comes from the header, while every other status, success codes included,
            // becomes MalformedResponse.
            if (body.size > MAX_RESPONSE_BYTES) {
                diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpDecodeFailure))
                LicensingApiResult.Failure(
                    if (response.status.value == 429) {
                        LicensingHttpError.RateLimited(parseRetryAfter(retryAfter))
                    } else {
                        LicensingHttpError.MalformedResponse
                    },
                )
            } else {
                val parsed = try {
                    // Invalid UTF-8 throws instead of being replaced, and any parse error or
                    // non-object JSON such as an array ends up as null.
                    Json.parseToJsonElement(body.decodeToString(throwOnInvalidSequence = true))
                } catch (exception: Exception) {
                    null
                } as? kotlinx.serialization.json.JsonObject
                diagnostics.record(
                    LicensingDiagnosticEvent.Stage(
                        if (parsed == null) {
                            LicensingDiagnosticStage.HttpDecodeFailure
                        } else {
                            LicensingDiagnosticStage.HttpDecodeSuccess
                        },
                    ),
                )
                // A success status whose body did not decode, or whose parser returned null, is
                // reported as MalformedResponse.
                if (response.status.value in successStatuses) {
                    val parsedResponse = parsed?.let { parseSuccess(it, response.status.value) }
                    if (parsedResponse == null) {
                        diagnostics.record(
                            LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpParseFailure),
                        )
                        LicensingApiResult.Failure(LicensingHttpError.MalformedResponse)
                    } else {
                        LicensingApiResult.Success(parsedResponse)
                    }
                } else {
                    // Error replies carry the server time only when the body has a string
                    // serverTime that parses.
                    val serverTime = parsed?.string("serverTime")?.parseIsoUtcMillis()
                    val error = when (response.status.value) {
                        // A 401 counts as an unauthorized installation only with this exact error
                        // code; any other 401 body is treated as malformed.
                        401 -> if (parsed?.string("error") == "installation_unauthorized") {
                            LicensingHttpError.UnauthorizedInstallation
                        } else {
                            LicensingHttpError.MalformedResponse
                        }

                        422 -> if (parsed?.string("error") == "validation_failed") {
                            val fields = parsed["fields"] as? kotlinx.serialization.json.JsonObject
                            // True only when fields has exactly one entry, keyed by a
                            // SIGNAL_FIELDS name, with a non-blank string value. For example,
                            // {"trialDeviceSignal.value": "bad"} gives true, while adding a second
                            // key gives false.
                            val safe = fields != null &&
                                fields.size == 1 &&
                                fields.keys.single() in SIGNAL_FIELDS &&
                                isNonBlankString(fields.values.singleOrNull())
                            LicensingHttpError.ValidationFailed(trialDeviceSignalOnly = safe)
                        } else {
                            LicensingHttpError.MalformedResponse
                        }

                        // The retry hint comes from the header alone, whatever the body holds.
                        429 -> LicensingHttpError.RateLimited(parseRetryAfter(retryAfter))
                        in 500..599 -> LicensingHttpError.ServerError
                        else -> LicensingHttpError.UnexpectedStatus(response.status.value)
                    }
                    LicensingApiResult.Failure(error, serverTime)
                }
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is recorded and rethrown so that it propagates instead of becoming a
        // transport failure.
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.HttpCancelled))
        throw exception
    } catch (exception: Exception) {
        // The exception is classified only for diagnostics; the caller sees a plain
        // TransportError.
        diagnostics.record(
            LicensingDiagnosticEvent.HttpTransport(classifyLicensingTransport(exception)),
        )
        LicensingApiResult.Failure(LicensingHttpError.TransportError)
    }

    /**
     * Returns null as soon as any check fails, and send then reports a malformed response.
     */
    private fun parseInstallation(
        body: kotlinx.serialization.json.JsonObject,
        expectedId: String,
        created: Boolean,
    ): InstallationResponse? {
        if (body.boolean("ok") != true || !body.validEnvelope()) return null
        val installation = body["installation"] as? kotlinx.serialization.json.JsonObject ?: return null
        // The installation must echo the requested id, be active and be on one of the two listed
        // platforms.
        if (installation.string("id") != expectedId || installation.string("status") != "active" || installation.string("platform") !in setOf("android-tv", "fire-tv")) {
            return null
        }
        val trialBody = body["trial"] as? kotlinx.serialization.json.JsonObject ?: return null
        val status = when (trialBody.string("status")) {
            "active" -> TrialStatus.Active
            "expired" -> TrialStatus.Expired
            else -> return null
        }
        val startedAt = trialBody.string("startedAt")?.parseIsoUtcMillis() ?: return null
        val expiresAt = trialBody.string("expiresAt")?.parseIsoUtcMillis() ?: return null
        val remaining = trialBody.long("remainingSeconds") ?: return null
        // The start must not be after expiry and remaining time must not be negative; an expired
        // trial must report exactly 0 seconds, so expired with 5 is rejected, while active with 0
        // is accepted.
        if (startedAt > expiresAt || remaining < 0L || (status == TrialStatus.Expired && remaining != 0L)) return null
        // A missing entitlement key gives a null candidate, but a present key with the wrong
        // shape, JSON null included, rejects the whole response.
        val entitlementValue = if ("entitlement" in body) {
            val entitlement = body["entitlement"] as? kotlinx.serialization.json.JsonObject ?: return null
            if (entitlement.string("format") != "jws-es256") return null
            // refreshAfter and offlineValidUntil are only checked for a parseable timestamp and
            // are not kept.
            if (entitlement.string("refreshAfter")?.parseIsoUtcMillis() == null) return null
            if (entitlement.string("offlineValidUntil")?.parseIsoUtcMillis() == null) return null
            UntrustedEntitlementJws((entitlement.string("token") ?: return null).takeIf { it.isNotBlank() } ?: return null)
        } else {
            null
        }
        // serverTime has already passed validEnvelope, so the two non-null assertions below hold
        // for any body that reaches this point.
        return InstallationResponse(
            created = created,
            trial = TrialSnapshot(status, startedAt, expiresAt, remaining),
            entitlementCandidate = entitlementValue,
            serverTimeEpochMillis = body.string("serverTime")!!.parseIsoUtcMillis()!!,
        )
    }

    private fun parseActivation(body: kotlinx.serialization.json.JsonObject): ActivationCodeResponse? {
        if (body.boolean("ok") != true || !body.validEnvelope()) return null
        val code = body["activationCode"] as? kotlinx.serialization.json.JsonObject ?: return null
        // The code must be exactly six ASCII digits.
        val value = code.string("code")?.takeIf { it.length == 6 && it.all { char -> char in '0'..'9' } } ?: return null
        val displayCode = code.string("displayCode") ?: return null
        // The display form must be the code split 3 + 3 with one space, so "123456" requires "123
        // 456".
        if (displayCode != "${value.take(3)} ${value.takeLast(3)}") return null
        val expiresAt = code.string("expiresAt")?.parseIsoUtcMillis() ?: return null
        // serverTime was checked by validEnvelope above, so these non-null assertions hold.
        return ActivationCodeResponse(value, displayCode, expiresAt, body.string("serverTime")!!.parseIsoUtcMillis()!!)
    }

    /**
     * Requires requestId to be exactly 32 lowercase hex characters and serverTime to parse as a
     * timestamp.
     */
    private fun kotlinx.serialization.json.JsonObject.validEnvelope(): Boolean =
        string("requestId")?.let { REQUEST_ID.matches(it) } == true && string("serverTime")?.parseIsoUtcMillis() != null

    /**
     * Only quoted JSON strings count; an unquoted 5 or true gives null.
     */
    private fun kotlinx.serialization.json.JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Only the unquoted literals true and false count; the string "true" gives null.
     */
    private fun kotlinx.serialization.json.JsonObject.boolean(name: String): Boolean? =
        (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

    /**
     * Only unquoted integers in Long range count; 1.5 or "10" gives null.
     */
    private fun kotlinx.serialization.json.JsonObject.long(name: String): Long? =
        (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    private fun isNonBlankString(element: kotlinx.serialization.json.JsonElement?): Boolean =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content?.isNotBlank() == true

    companion object {
        private const val BASE_URL = "https://licensing-service.example/api/licensing/v1"
        /**
         * 64 × 1024 = 65,536 bytes.
         */
        private const val MAX_RESPONSE_BYTES = 64 * 1024
        private val REQUEST_ID = Regex("^[0-9a-f]{32}$")
        /**
         * Field names that let a 422 validation failure be flagged as concerning only the trial
         * device signal.
         */
        private val SIGNAL_FIELDS = setOf("trialDeviceSignal", "trialDeviceSignal.scheme", "trialDeviceSignal.value")
    }
}

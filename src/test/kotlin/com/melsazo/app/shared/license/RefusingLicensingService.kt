/*
 * Assembles the app's licensing stack for tests around a Ktor MockEngine. Each HTTP call is split
 * into a path after /v1/ and an installation id, appended to calls, and answered by the
 * replaceable answer lambda. The API, repository, stores, time policy and coordinator are the
 * app's own classes, built with the test suffix. They share one clock driven by the TestScope
 * scheduler, so virtual time moves both the device clock and the wall clock. Tests wait on the
 * calls flow and on the coordinator's state through awaitCalls and awaitState.
 */
package com.melsazo.app.shared.license

import android.content.Context
import com.melsazo.app.LicensingAppVersionProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.TestScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.RuntimeEnvironment

/**
 * The licensing service as tests see it: a MockEngine that gives [answer] to every call (a path
 * after /v1/ and the installation id it names) and records the calls, behind the app's own
 * KtorLicensingApi, repository, stores and coordinator. No key is registered, so no token passes.
 */
internal class RefusingLicensingService(scope: TestScope) {
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each entry is a (path, installation id) pair, in arrival order. It is a StateFlow so tests
     * can suspend until enough calls have been seen.
     */
    val calls = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    /**
     * Answers with an error until a test sets it. It is read on each request, so a test can swap
     * it between steps.
     */
    var answer: MockRequestHandleScope.(path: String, id: String) -> HttpResponseData = { _, _ -> error("no answer") }

    private val clock = object : LicensingClock {
        // Wall time starts at SERVER_MILLIS and advances with virtual time, so at the start it
        // matches the serverTime in each reply.
        override fun wallTimeMillis() = SERVER_MILLIS + scope.testScheduler.currentTime
        override fun elapsedRealtimeMillis() = scope.testScheduler.currentTime
    }
    private val client = HttpClient(
        MockEngine { request ->
            val path = request.url.encodedPath.substringAfter("/v1/")
            // The id is the second path segment when there is one. For a bare installations
            // request it comes from the JSON body's installationId instead, and the cast requires
            // a TextContent body.
            val id = path.split('/').getOrNull(1) ?: Json.parseToJsonElement((request.body as TextContent).text)
                .jsonObject.getValue("installationId").jsonPrimitive.content
            // Recorded before answer runs, so a call counts even when answer throws.
            calls.value += path to id
            answer(path, id)
        },
    ) { expectSuccess = false }
    val identities = AndroidInstallationIdentityStore.createForTesting(context, SUFFIX)
    val entitlements = AndroidEntitlementStore.createForTesting(context, SUFFIX)
    /**
     * With no public keys registered, every token fails key lookup.
     */
    private val verifier = EntitlementVerifier(MapPublicKeyRegistry(emptyMap()), JcaEs256SignatureVerifier(), clock)
    val coordinator = LicensingCoordinator(
        identityStore = identities,
        entitlementStore = entitlements,
        verifier = verifier,
        repository = LicensingRepository(
            identities = identities,
            signals = AndroidTrialDeviceSignalProvider(context),
            platforms = AndroidLicensingPlatformProvider(),
            versions = LicensingAppVersionProvider(),
            api = KtorLicensingApi(client),
            verifier = verifier,
            entitlements = entitlements,
            clock = clock,
        ),
        trustedTimeStore = AndroidTrustedTimeStore.createForTesting(context, SUFFIX),
        recoveryStore = AndroidLicensingRecoveryStore.createForTesting(context, SUFFIX),
        timePolicy = LicensingTimePolicy(clock, AndroidLicensingBootCountProvider(context)),
        clock = clock,
    )

    /**
     * Returns the full call list once it holds at least count entries.
     */
    suspend fun awaitCalls(count: Int) = calls.first { it.size >= count }

    /**
     * Suspends until a state equals expected under equals. If no such state ever comes, it keeps
     * waiting.
     */
    suspend fun awaitState(expected: LicensingGateState) = coordinator.state.first { it == expected }

    companion object {
        const val SUFFIX = "gate"
        const val SERVER_TIME = "2026-01-15T10:00:00Z"
        val SERVER_MILLIS = Instant.parse(SERVER_TIME).toEpochMilliseconds()

        /**
         * Adds a JSON Content-Type to the given headers, each carrying one value. The status
         * number is mapped through HttpStatusCode.fromValue.
         */
        fun MockRequestHandleScope.json(status: Int, body: String, vararg headers: Pair<String, String>) = respond(
            body,
            HttpStatusCode.fromValue(status),
            headersOf(*(headers.toList() + (HttpHeaders.ContentType to "application/json")).map { it.first to listOf(it.second) }.toTypedArray()),
        )

        /** A well-formed answer to register or refresh, with the trial snapshot and an optional token. */
        fun installation(id: String, trialStatus: String, token: String? = null): String {
            // An expired trial reports zero seconds left and expires at SERVER_TIME. Any other
            // status gets 86_400 seconds, one day, and expires a day later. The installation
            // itself is always reported active.
            val expired = trialStatus == "expired"
            val remaining = if (expired) 0 else 86_400
            val expiresAt = if (expired) SERVER_TIME else "2026-01-16T10:00:00Z"
            // The entitlement member is added only when a token is given. Otherwise nothing is
            // appended.
            val entitlement = token?.let {
                ""","entitlement":{"format":"jws-es256","token":"$it","refreshAfter":"2026-01-16T10:00:00Z","offlineValidUntil":"2026-01-17T10:00:00Z"}"""
            }.orEmpty()
            return """{"ok":true,"requestId":"0123456789abcdef0123456789abcdef","serverTime":"$SERVER_TIME",""" +
                """"installation":{"id":"$id","status":"active","platform":"android-tv"},""" +
                """"trial":{"status":"$trialStatus","startedAt":"2026-01-08T10:00:00Z","expiresAt":"$expiresAt","remainingSeconds":$remaining}$entitlement}"""
        }
    }
}

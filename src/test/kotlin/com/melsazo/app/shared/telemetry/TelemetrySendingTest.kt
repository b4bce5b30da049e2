/*
 * Checks that the session, playback and lifecycle trackers record telemetry in the expected order,
 * and that KtorTelemetrySender posts those records only when an identity is present, backs off
 * after a rate-limit answer, and lets the outbox carry on past a failing send. Every client built
 * by client() shares one mock engine. It parses each request body into bodies and answers 429 with
 * a Retry-After of 120 while rateLimited is set, or 202 otherwise. Each test advances a local
 * elapsed value, and the trackers and senders read it through lambdas.
 */
package com.melsazo.app.shared.telemetry

import com.melsazo.app.shared.license.InstallationIdentity
import com.melsazo.app.shared.license.InstallationSecret
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.content.TextContent
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric keeps coroutines' Android detection (on exceptions) inside the sandbox. */
@RunWith(RobolectricTestRunner::class)
class TelemetrySendingTest {
    private val identity = InstallationIdentity(
        "0d6f1a52-3c1e-4b8e-9a40-6b2f4c9d7e11",
        checkNotNull(InstallationSecret.fromEncoded("s".repeat(43))),
    )
    /**
     * Request bodies in arrival order, shared by every client that client() builds; the second
     * test clears it before the outbox part.
     */
    private val bodies = mutableListOf<JsonObject>()

    /**
     * Switches the mock engine between the 429 answer and the 202 answer.
     */
    private var rateLimited = false

    /**
     * A body is recorded before the status is chosen, so a rate-limited request is still counted
     * in bodies.
     */
    private fun client() = HttpClient(
        MockEngine { request ->
            bodies += Json.parseToJsonElement((request.body as TextContent).text).jsonObject
            if (rateLimited) respond("", HttpStatusCode.TooManyRequests, headersOf("Retry-After", "120"))
            else respond("", HttpStatusCode.Accepted)
        },
    )

    /**
     * Wraps the data in an event with a fixed platform, app version and timestamp of 1_000L; only
     * the data varies between events.
     */
    private fun event(data: TelemetryData) =
        TelemetryEvent("event-${data.eventType}", TelemetryPlatform.FireTv, "3.0.1", 1_000L, data)

    @Test
    fun sessionAndPlaybackEventsAreSentOnlyWithAnIdentity() = runBlocking {
        var elapsed = 0L
        val recorded = mutableListOf<TelemetryData>()
        // The clock lambdas read elapsed on each call, so setting it later changes the durations
        // that the trackers measure.
        val session = TelemetrySession({ "session-1" }, { elapsed }, recorded::add)
        val playback = PlaybackTelemetryTracker(session, { "playback-1" }, { elapsed }, recorded::add)
        val lifecycle = TelemetrySessionLifecycle(session) { playback.ended(TelemetryPlaybackResult.Stopped) }
        val access = TelemetryData.LicensingResolution(
            TelemetryForgeState.Trial, TelemetryAuthority.Trial, TelemetryLicenseType.Trial, false, TelemetryLicenseReason.TrialOnline,
        )
        lifecycle.activityStarted()
        // Resolving twice with the same access still yields a single licensing_resolution in the
        // expected list.
        lifecycle.resolution(true, access)
        lifecycle.resolution(true, access)
        playback.prepared(PlaybackTelemetryContext(TelemetryContent.Episode, TelemetrySource.Xtream))
        playback.playing(true)
        // Ninety seconds pass, which appears below as playbackSeconds and durationSeconds of "90".
        elapsed = 90_000L
        // Across both stops the expected list holds one playback_end followed by one
        // app_session_end.
        lifecycle.activityStopped(changingConfigurations = true)
        lifecycle.activityStopped(changingConfigurations = false)
        assertEquals(
            listOf("licensing_resolution", "app_session_start", "playback_start", "playback_end", "app_session_end"),
            recorded.map { it.eventType },
        )

        // With no identity the sender posts nothing, so bodies stays empty.
        val anonymous = KtorTelemetrySender(client(), { null }, { elapsed })
        recorded.forEach { anonymous.send(event(it)) }
        assertEquals(0, bodies.size)

        val sender = KtorTelemetrySender(client(), { identity }, { elapsed })
        recorded.forEach { sender.send(event(it)) }
        assertEquals(recorded.map { it.eventType }, bodies.map { it.string("eventType") })
        // Index 3 is playback_end, following the recorded order above.
        val end = bodies[3]
        assertEquals(identity.id, end.string("installationId"))
        assertEquals("fire-tv", end.string("platform"))
        val data = end.getValue("data").jsonObject
        // The Episode content is sent as "series".
        assertEquals(listOf("series", "xtream", "90", "stopped"), listOf("content", "source", "playbackSeconds", "result").map { data.string(it) })
        assertEquals("90", bodies[4].getValue("data").jsonObject.string("durationSeconds"))
    }

    @Test
    fun rateLimitBacksOffAndFailuresAreSwallowed() = runBlocking {
        // The clock starts at 5_000 ms, so the 120 s back-off runs until 125_000 ms.
        var elapsed = 5_000L
        val diagnostics = mutableListOf<TelemetryDiagnostic>()
        rateLimited = true
        val sender = KtorTelemetrySender(client(), { identity }, { elapsed }, diagnostics::add)
        val start = event(TelemetryData.SessionStart("session-1"))
        // This request reaches the mock, so bodies holds 1, and the 429 answer is reported as
        // Failed.
        sender.send(start)
        rateLimited = false
        // At 124_999 ms the back-off is one ms short of ending, so the send is Skipped without any
        // request.
        elapsed += 119_999L
        sender.send(start)
        assertEquals(1, bodies.size)
        // At exactly 125_000 ms the back-off is over, and the send goes out as Sent.
        elapsed += 1L
        sender.send(start)
        assertEquals(2, bodies.size)
        assertEquals(listOf(TelemetryDiagnostic.Failed, TelemetryDiagnostic.Skipped, TelemetryDiagnostic.Sent), diagnostics)

        // A send that throws (the network is down) does not stop the outbox: the next event still
        // goes out.
        bodies.clear()
        // Two events are queued; the flaky sender throws on its first call and forwards every
        // later one to the network sender.
        val outbox = TelemetryOutbox()
        outbox.offer(start)
        outbox.offer(event(TelemetryData.SessionEnd("session-1", 3)))
        val network = KtorTelemetrySender(client(), { identity }, { elapsed })
        val flaky = object : TelemetrySender {
            var calls = 0
            override suspend fun send(event: TelemetryEvent) {
                if (calls++ == 0) throw IOException("offline")
                network.send(event)
            }
        }
        val running = launch { outbox.run(flaky) }
        // Polls every 10 ms for up to 5 s until a body arrives.
        withTimeout(5_000L) { while (bodies.isEmpty()) delay(10L) }
        running.cancel()
        // Only the second event arrives, because the first one was consumed by the throwing call.
        assertEquals(listOf("app_session_end"), bodies.map { it.string("eventType") })
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}

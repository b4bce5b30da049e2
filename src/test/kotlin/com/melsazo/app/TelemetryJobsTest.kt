package com.melsazo.app

import android.app.Application
import com.melsazo.app.shared.license.AndroidInstallationIdentityStore
import com.melsazo.app.shared.license.LicensedAccessKind
import com.melsazo.app.shared.license.LicensedAccessSource
import com.melsazo.app.shared.license.LicensingGateState
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.content.TextContent
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Telemetry from the running app behind the gate: the app's own
 * TvTelemetryRuntime posts through a Ktor MockEngine client (its playback events
 * follow the rules TelemetrySendingTest checks). The harness stands in for
 * MainActivity, so the test hands the runtime what MainActivity hands it: the gate's state and
 * its own start and stop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class TelemetryJobsTest {
    @get:Rule val app = AppHarness()

    private val posted = CopyOnWriteArrayList<String>()

    @Volatile private var offline = false

    private val client = HttpClient(
        MockEngine { request ->
            posted += Json.parseToJsonElement((request.body as TextContent).text).jsonObject.getValue("eventType").jsonPrimitive.content
            if (offline) throw IOException("offline")
            respond("", HttpStatusCode.Accepted)
        },
    )

    @Test
    fun sessionEventsGoOutOnlyWithAnInstallationIdentity() {
        val telemetry = TvTelemetryRuntime(app.context as Application, client).apply { start() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        telemetry.onActivityStarted(activity)
        // Before the licensing check made an identity, the gate's denial is dropped, not posted.
        telemetry.resolution(LicensingGateState.NetworkRequired)
        app.saveXtream("Living room")
        app.start(trialRemainingText = "3 days left")
        app.waitForText("Open Live TV")
        assertTrue(posted.isEmpty())
        runBlocking { AndroidInstallationIdentityStore.create(app.context).getOrCreate() }
        telemetry.resolution(LicensingGateState.Access(LicensedAccessKind.Trial, LicensedAccessSource.Online))
        app.waitUntil { posted.size == 2 }
        assertEquals(listOf("licensing_resolution", "app_session_start"), posted)

        // The session's end while the network fails: the failure is swallowed and the app goes on.
        offline = true
        telemetry.onActivityStopped(activity)
        app.waitUntil { posted.size >= 3 }
        assertEquals("app_session_end", posted[2])
        assertTrue(app.shows("Open Live TV"))
    }
}

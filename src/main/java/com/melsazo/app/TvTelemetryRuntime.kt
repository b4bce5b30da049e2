/*
 * Collects app telemetry for TV builds. A process-wide singleton stamps each telemetry payload
 * with an id, platform, version and wall-clock time, then queues it in an outbox that a background
 * coroutine drains over HTTP. Licensing results and MainActivity start and stop events feed the
 * session lifecycle. Each playback observer drives its own tracker, and the trackers are kept in a
 * shared set so the lifecycle can stop any that are still open. Callbacks from the app run inside
 * safely, so failures other than cancellation are reported as diagnostics instead of reaching the
 * caller.
 */
package com.melsazo.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.melsazo.app.shared.license.AndroidInstallationIdentityStore
import com.melsazo.app.shared.license.LicensingGateState
import com.melsazo.app.shared.telemetry.KtorTelemetrySender
import com.melsazo.app.shared.telemetry.PlaybackTelemetryContext
import com.melsazo.app.shared.telemetry.PlaybackTelemetryObserver
import com.melsazo.app.shared.telemetry.PlaybackTelemetryTracker
import com.melsazo.app.shared.telemetry.TelemetryData
import com.melsazo.app.shared.telemetry.TelemetryDiagnostic
import com.melsazo.app.shared.telemetry.TelemetryEvent
import com.melsazo.app.shared.telemetry.TelemetryOutbox
import com.melsazo.app.shared.telemetry.TelemetryPlatform
import com.melsazo.app.shared.telemetry.TelemetryPlaybackResult
import com.melsazo.app.shared.telemetry.TelemetrySession
import com.melsazo.app.shared.telemetry.TelemetrySessionLifecycle
import com.melsazo.app.shared.telemetry.licensingTelemetry
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TvTelemetryRuntime internal constructor(
    private val application: Application,
    /** The client the sender posts with; null builds the app's own OkHttp client on start. */
    private val httpClient: HttpClient? = null,
) : Application.ActivityLifecycleCallbacks {
    /**
     * SupervisorJob keeps the scope alive if the outbox coroutine fails, and Dispatchers.IO keeps
     * the network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every diagnostic is discarded.
     */
    private val diagnose = { _: TelemetryDiagnostic -> }
    private val outbox = TelemetryOutbox(diagnose)
    /**
     * Any manufacturer equal to "Amazon", ignoring case, counts as FireTv; every other device
     * counts as AndroidTv.
     */
    private val platform =
        if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            TelemetryPlatform.FireTv
        } else {
            TelemetryPlatform.AndroidTv
        }
    private val session =
        TelemetrySession(
            { UUID.randomUUID().toString() },
            SystemClock::elapsedRealtime,
            ::offer,
        )
    /**
     * Insertion-ordered set of live trackers, shared between the observers and the lifecycle
     * callback.
     */
    private val playbacks = linkedSetOf<PlaybackTelemetryTracker>()
    private val lifecycle =
        TelemetrySessionLifecycle(session) {
            // Iterates over a copy because ending a tracker can remove it from playbacks through
            // its removal callback, which would break iteration over the live set.
            playbacks.toList().forEach { it.ended(TelemetryPlaybackResult.Stopped) }
        }

    private var started = false

    internal fun start() {
        // Repeated calls do nothing. started is set only after the store and client are built, so
        // if either throws, a later call can try again.
        if (started) return
        val store = AndroidInstallationIdentityStore.create(application)
        // The default client does not follow redirects, does not throw on non-2xx statuses, and
        // gives up on a request after 3 seconds.
        val client = httpClient ?:
            HttpClient(OkHttp) {
                followRedirects = false
                expectSuccess = false
                install(HttpTimeout) {
                    requestTimeoutMillis = 3_000
                    connectTimeoutMillis = 1_500
                    socketTimeoutMillis = 2_000
                }
            }
        started = true
        application.registerActivityLifecycleCallbacks(this)
        scope.launch {
            try {
                outbox.run(
                    KtorTelemetrySender(
                        client,
                        store::readExistingForTelemetry,
                        SystemClock::elapsedRealtime,
                        diagnose,
                    ),
                )
            } finally {
                // The client is closed however run ends, including on cancellation, and this
                // applies to an injected client too.
                client.close()
            }
        }
    }

    fun resolution(state: LicensingGateState) = safely {
        lifecycle.resolution(
            state is LicensingGateState.Access,
            licensingTelemetry(state),
        )
    }

    fun playbackObserver(): PlaybackTelemetryObserver {
        // lateinit lets the removal lambda refer to the tracker while the tracker is still being
        // constructed.
        lateinit var playback: PlaybackTelemetryTracker
        playback =
            PlaybackTelemetryTracker(
                session,
                { UUID.randomUUID().toString() },
                SystemClock::elapsedRealtime,
                ::offer,
                { playbacks.remove(playback) },
            )
        // Registering the tracker at creation lets the lifecycle callback stop it even before
        // prepared is called.
        playbacks += playback
        return object : PlaybackTelemetryObserver {
            override fun prepared(context: PlaybackTelemetryContext?) = safely {
                // The tracker removes itself after a terminal event, so register it again.
                playbacks += playback
                playback.prepared(context)
            }

            override fun playing(isPlaying: Boolean) = safely { playback.playing(isPlaying) }

            override fun ended(result: TelemetryPlaybackResult) = safely { playback.ended(result) }

            override fun released() = safely { playback.released() }
        }
    }

    /**
     * Each event gets a fresh UUID, the detected platform, a fixed version string and the current
     * epoch milliseconds.
     */
    internal fun offer(data: TelemetryData) {
        outbox.offer(
            TelemetryEvent(UUID.randomUUID().toString(), platform, "3.0.1", System.currentTimeMillis(), data),
        )
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still works; any other exception becomes
     * a Failed diagnostic.
     */
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnose(TelemetryDiagnostic.Failed)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Only MainActivity drives the session; other activities are ignored.
        if (activity is MainActivity) safely { lifecycle.activityStarted() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is MainActivity) {
            // Passes whether the stop is part of a configuration change.
            safely { lifecycle.activityStopped(activity.isChangingConfigurations) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        @Volatile
        private var instance: TvTelemetryRuntime? = null

        /**
         * instance is assigned only after start returns, so a start that throws leaves nothing
         * cached. The applicationContext cast requires an Application context.
         */
        fun get(context: Context): TvTelemetryRuntime = synchronized(this) {
            instance ?: TvTelemetryRuntime(context.applicationContext as Application).also {
                it.start()
                instance = it
            }
        }
    }
}

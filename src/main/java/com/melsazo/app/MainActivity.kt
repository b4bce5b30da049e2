/*
 * Gates the TV app behind a licensing check and connects that check to the activity lifecycle.
 * onCreate sets up telemetry, startup diagnostics and the licensing stack, in which a repository
 * and a coordinator share one clock, verifier, entitlement store and diagnostics sink. It then
 * renders Compose content that follows the coordinator's state flows. If the verifier cannot be
 * built, the app content is shown without any gate, and the coordinator and HTTP client are never
 * initialized. onStart rechecks the license and launches the foreground licensing job, onStop
 * cancels that job and pauses playback, and onDestroy releases the session, the coroutine scope
 * and the client.
 */
package com.melsazo.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.melsazo.app.i18n.AppLocale
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.license.AndroidEntitlementStore
import com.melsazo.app.shared.license.AndroidInstallationIdentityStore
import com.melsazo.app.shared.license.AndroidLicensingBootCountProvider
import com.melsazo.app.shared.license.AndroidLicensingClock
import com.melsazo.app.shared.license.AndroidLicensingPlatformProvider
import com.melsazo.app.shared.license.AndroidLicensingRecoveryStore
import com.melsazo.app.shared.license.AndroidTrialDeviceSignalProvider
import com.melsazo.app.shared.license.AndroidTrustedTimeStore
import com.melsazo.app.shared.license.KtorLicensingApi
import com.melsazo.app.shared.license.LicensingCoordinator
import com.melsazo.app.shared.license.LicensingDiagnosticEvent
import com.melsazo.app.shared.license.LicensingDiagnosticStage
import com.melsazo.app.shared.license.LicensingDiagnostics
import com.melsazo.app.shared.license.LicensingGateState
import com.melsazo.app.shared.license.LicensingRepository
import com.melsazo.app.shared.license.LicensingTimePolicy
import com.melsazo.app.shared.license.createAndroidEntitlementVerifier
import com.melsazo.app.shared.license.createLicensingHttpClient
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var appStores: TvAppStores
    private lateinit var licensingCoordinator: LicensingCoordinator
    private lateinit var licensingDiagnostics: LicensingDiagnostics
    /**
     * Null when the telemetry runtime failed to load, so every use goes through a safe call.
     */
    private var telemetry: TvTelemetryRuntime? = null
    /**
     * Filled in by the composition's onSessionChanged callback, so it stays null until a session
     * has been created.
     */
    private var activeSession: TvAppSession? = null
    private lateinit var licensingClient: HttpClient
    /**
     * Holds at most one running runForeground job; onStop clears it so that the next onStart
     * launches a fresh one.
     */
    private var foregroundJob: Job? = null
    /**
     * Generation number from nextGeneration, recorded on both the create and destroy events so
     * they can be paired up.
     */
    private var activityGeneration: Int = 0
    /**
     * The SupervisorJob keeps a failing child, such as the foreground job, from cancelling the
     * state collector. The scope is cancelled only in onDestroy.
     */
    private val licensingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped in the app locale before the activity resolves any
        // resources.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A CancellationException is rethrown, but any other failure just leaves telemetry null so
        // startup continues.
        telemetry = try {
            TvTelemetryRuntime.get(applicationContext)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        AndroidStartupDiagnostics.configure(applicationContext, false)
        activityGeneration = AndroidStartupDiagnostics.nextGeneration()
        AndroidStartupDiagnostics.record(
            AndroidStartupDiagnostics.Event.ActivityCreate,
            activityGeneration,
        )
        licensingDiagnostics = createLicensingDiagnostics()
        appStores = TvAppStores.get(applicationContext)
        val clock = AndroidLicensingClock()
        val installationStore = AndroidInstallationIdentityStore.create(applicationContext)
        val entitlementStore = AndroidEntitlementStore.create(applicationContext)
        val verifier = try {
            createAndroidEntitlementVerifier(applicationContext, clock)
        } catch (_: Exception) {
            null
        }
        // Without a verifier, telemetry is told InvalidEntitlement and ForgeTvApp is rendered with
        // no LicensingGate. licensingCoordinator and licensingClient stay uninitialized, which is
        // why onStart and onDestroy check isInitialized.
        if (verifier == null) {
            telemetry?.resolution(LicensingGateState.InvalidEntitlement)
            setContent(content = ForgeTvApp)
            return
        }

        // The client is created only when licensing runs, and onDestroy closes it.
        licensingClient = createLicensingHttpClient()
        val repository = LicensingRepository(
            identities = installationStore,
            signals = AndroidTrialDeviceSignalProvider(applicationContext),
            platforms = AndroidLicensingPlatformProvider(),
            versions = LicensingAppVersionProvider(),
            api = KtorLicensingApi(licensingClient, diagnostics = licensingDiagnostics),
            verifier = verifier,
            entitlements = entitlementStore,
            clock = clock,
            diagnostics = licensingDiagnostics,
        )
        // The coordinator gets the same verifier, entitlement store, installation store and clock
        // that the repository uses, so both work from one view of stored state.
        licensingCoordinator = LicensingCoordinator(
            identityStore = installationStore,
            entitlementStore = entitlementStore,
            verifier = verifier,
            repository = repository,
            trustedTimeStore = AndroidTrustedTimeStore.create(applicationContext),
            recoveryStore = AndroidLicensingRecoveryStore.create(applicationContext),
            timePolicy = LicensingTimePolicy(
                clock = clock,
                boots = AndroidLicensingBootCountProvider(applicationContext),
            ),
            clock = clock,
            diagnostics = licensingDiagnostics,
        )
        // Reports every coordinator state change to telemetry for as long as licensingScope lives.
        licensingScope.launch {
            licensingCoordinator.state.collect { state -> telemetry?.resolution(state) }
        }
        setContent {
            val state by licensingCoordinator.state.collectAsState()
            val trialRemaining by licensingCoordinator.trialRemainingValue.collectAsState()
            // Stays null when the coordinator reports no trial time remaining, so no trial label
            // is passed on.
            val trialLabel = trialRemaining?.let { trialRemainingLabel(it) }
            val unlockState by licensingCoordinator.unlock.collectAsState()
            // Preferences reach the UI through CompositionLocals, which means a change recomposes
            // only the readers.
            val preferences by ForgeGeneralPreferencesRepository.from(this).preferences.collectAsState()
            CompositionLocalProvider(
                LocalForgeReduceMotion provides preferences.reduceMotion,
                LocalForgeGeneralPreferences provides preferences,
            ) {
                LicensingGate(
                    state = state,
                    onRetry = ::retryLicensing,
                    onActivate = licensingCoordinator::requestActivationCode,
                    onCheckAgain = licensingCoordinator::requestCheckAgain,
                    onRepair = licensingCoordinator::requestRepair,
                    onShowResetConfirmation = licensingCoordinator::requestResetConfirmation,
                    onCancelReset = licensingCoordinator::cancelResetConfirmation,
                    onConfirmReset = licensingCoordinator::confirmResetActivation,
                    trialRemainingText = trialLabel,
                    unlockState = unlockState,
                    onCloseUnlock = licensingCoordinator::closeTrialUnlock,
                    content = { presentation ->
                        TvAppSessionContent(
                            licenseFooterStatus = presentation.footerStatus,
                            trialRemainingText = presentation.trialRemainingText,
                            onUnlock = licensingCoordinator::openTrialUnlock,
                            createSession = {
                                TvAppSession(
                                    context = applicationContext,
                                    stores = appStores,
                                    telemetry = telemetry?.playbackObserver(),
                                )
                            },
                            onSessionChanged = { activeSession = it },
                        )
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This guard covers the verifier-failure path, where no coordinator exists.
        if (!::licensingCoordinator.isInitialized) return
        val coordinator = licensingCoordinator
        // The coordinator rechecks the license and its current state is reported right away,
        // before the asynchronous foreground run starts.
        coordinator.recheckBeforeForeground()
        telemetry?.resolution(coordinator.state.value)
        startLicensing()
    }

    private fun startLicensing() {
        // Calling this again while a job is active does nothing, so repeated onStart or retry
        // calls never run runForeground twice at once.
        if (foregroundJob?.isActive == true) return
        foregroundJob = licensingScope.launch {
            try {
                licensingCoordinator.runForeground()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                licensingCoordinator.failClosed()
            }
        }
    }

    private fun retryLicensing() {
        // When a job is running, the retry is handed to the coordinator inside it. Otherwise a
        // RetryRequested stage is recorded and a new job is launched.
        if (foregroundJob?.isActive == true) {
            licensingCoordinator.requestRetry()
            return
        }
        licensingDiagnostics.record(
            LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.RetryRequested),
        )
        startLicensing()
    }

    override fun onStop() {
        // Licensing runs only while the activity is visible, and onStart starts it again.
        foregroundJob?.cancel()
        foregroundJob = null
        // Playback is paused, but the session stays open until onDestroy.
        activeSession?.playerController?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        AndroidStartupDiagnostics.record(
            AndroidStartupDiagnostics.Event.ActivityDestroy,
            activityGeneration,
        )
        activeSession?.close()
        activeSession = null
        // Cancelling the scope ends both the telemetry collector and any remaining foreground job.
        licensingScope.cancel()
        // The client exists only if onCreate got past the verifier check.
        if (::licensingClient.isInitialized) {
            licensingClient.close()
        }
        super.onDestroy()
    }
}

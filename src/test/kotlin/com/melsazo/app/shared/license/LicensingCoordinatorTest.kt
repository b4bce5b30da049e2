/*
 * Tests how LicensingCoordinator maps each refusal from the mocked service to a gate state, and
 * what its retry, check-again, reset and repair requests do. Most tests call start, which builds
 * RefusingLicensingService and launches the coordinator loop in backgroundScope. Tests swap
 * answers by assigning service.answer between steps. A state may already hold the expected value
 * before a request runs, so tests wait for a call count first and only then for the state.
 * Deferred retries are measured in virtual time.
 */
package com.melsazo.app.shared.license

import android.content.Context
import com.melsazo.app.shared.license.RefusingLicensingService.Companion.installation
import com.melsazo.app.shared.license.RefusingLicensingService.Companion.json
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import java.net.UnknownHostException
import java.util.Base64
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The gate while the licensing service refuses: each refusal leads to its state, and the gate's
 * buttons run what they name. No answer ever carries a token the verifier accepts.
 */
@RunWith(RobolectricTestRunner::class)
class LicensingCoordinatorTest {
    @get:Rule
    val keyStore = AndroidKeyStoreRule()

    /**
     * Launched in backgroundScope, so the loop is cancelled when the test ends.
     */
    private fun TestScope.start(): RefusingLicensingService = RefusingLicensingService(this).also { service ->
        backgroundScope.launch { service.coordinator.runForeground() }
    }

    @Test
    fun unreachableHostNeedsNetworkAndRetryRunsAgain() = runTest {
        // Every request throws, as a failed host lookup would.
        val service = start().apply { answer = { _, _ -> throw UnknownHostException("licensing host") } }
        service.awaitState(LicensingGateState.NetworkRequired)
        service.coordinator.requestRetry()
        // This wait is needed because the state already equals NetworkRequired. awaitState alone
        // would pass before the retry had run.
        service.awaitCalls(2)
        service.awaitState(LicensingGateState.NetworkRequired)
    }

    @Test
    fun unauthorizedInstallationChecksAgainAndResetsOnlyOnceConfirmed() = runTest {
        val service = start().apply { answer = { _, _ -> json(401, """{"error":"installation_unauthorized"}""") } }
        val coordinator = service.coordinator
        service.awaitState(LicensingGateState.UnauthorizedInstallation(checkFailed = false))
        // Check again asks the entitlement endpoint of the same installation. When that is refused
        // too, the state flags the check as failed.
        coordinator.requestCheckAgain()
        service.awaitState(LicensingGateState.UnauthorizedInstallation(checkFailed = true))
        // calls[0].second is the id from the first registration, and the second call goes to that
        // id's entitlement path.
        assertEquals("installations/${service.calls.value[0].second}/entitlement", service.calls.value[1].first)

        // Asking for a reset only shows a confirmation. Cancelling returns to the state shown
        // before it.
        coordinator.requestResetConfirmation()
        assertEquals(LicensingGateState.ResetConfirmation, coordinator.state.value)
        coordinator.cancelResetConfirmation()
        assertEquals(LicensingGateState.UnauthorizedInstallation(checkFailed = true), coordinator.state.value)
        coordinator.requestResetConfirmation()
        // Confirming the reset leads to a third call.
        coordinator.confirmResetActivation()
        val calls = service.awaitCalls(3)
        service.awaitState(LicensingGateState.UnauthorizedInstallation(checkFailed = false))
        // The reset dropped the refused identity and registered a new one.
        assertEquals("installations", calls[2].first)
        assertNotEquals(calls[0].second, calls[2].second)
    }

    @Test
    fun serverFailuresAreRecoverableAndRateLimitRetriesByItself() = runTest {
        // 503 and then 404 both give a retryable error with no deferral.
        val service = start().apply { answer = { _, _ -> json(503, "{}") } }
        service.awaitState(LicensingGateState.RecoverableError(retryDeferred = false))
        service.answer = { _, _ -> json(404, "{}") }
        service.coordinator.requestRetry()
        service.awaitCalls(2)
        service.awaitState(LicensingGateState.RecoverableError(retryDeferred = false))
        // 429 with Retry-After 30 defers the retry. The fourth call then arrives by itself exactly
        // 30_000 ms of virtual time after the deferred state appears.
        service.answer = { _, _ -> json(429, "{}", "Retry-After" to "30") }
        service.coordinator.requestRetry()
        service.awaitState(LicensingGateState.RecoverableError(retryDeferred = true))
        val deferredAt = testScheduler.currentTime
        service.awaitCalls(4)
        assertEquals(30_000L, testScheduler.currentTime - deferredAt)
    }

    @Test
    fun tokenFromUnknownKeyIsInvalidAndNotStored() = runTest {
        val service = start().apply {
            // Well formed, but its kid names no key the app holds.
            val header = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("""{"alg":"ES256","typ":"JWT","kid":"forge-es256-2026-01"}""".toByteArray())
            answer = { _, id -> json(201, installation(id, "active", token = "$header.e30.${"A".repeat(86)}")) }
        }
        service.awaitState(LicensingGateState.InvalidEntitlement)
        // No candidate entitlement was written, and no trial time is shown.
        assertNull(service.entitlements.readCandidate())
        assertNull(service.coordinator.trialRemainingValue.value)
    }

    @Test
    fun unreadableEntitlementOffersRepairThatFailsWhileRefused() = runTest {
        // Built without start, so storage can be corrupted before the loop first reads it.
        val service = RefusingLicensingService(this).apply { answer = { _, _ -> json(503, "{}") } }
        // The installation identity is created first, so the failure comes from the entitlement
        // record alone.
        service.identities.getOrCreate()
        // Writes an unreadable record into the preferences file that the test expects the
        // entitlement store to use under SUFFIX. commit writes synchronously, so the record is in
        // place before the coordinator starts.
        service.context.getSharedPreferences("melsazo_licensing_entitlement_test_${RefusingLicensingService.SUFFIX}", Context.MODE_PRIVATE)
            .edit().putString("record", "v1.broken.record").commit()
        backgroundScope.launch { service.coordinator.runForeground() }
        service.awaitState(LicensingGateState.StorageFailure(LicensingStorageOrigin.Entitlement))
        // Repair fails while the service refuses, and the state then offers a reset.
        service.coordinator.requestRepair()
        service.awaitState(
            LicensingGateState.StorageFailure(LicensingStorageOrigin.Entitlement, resetAvailable = true, repairFailed = true),
        )
        // Only one request reached the service during the whole test.
        assertEquals(1, service.calls.value.size)
    }
}

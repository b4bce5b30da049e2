/*
 * Drives the licensing gate through the activation-code flow against RefusingLicensingService. Its
 * answer lambda reports an expired trial for every call except activation-code requests. The
 * coordinator loop runs in backgroundScope under virtual time, so the code's thirty-second life
 * and the polling interval pass without real waiting. The recorded calls then show the order and
 * number of requests.
 */
package com.melsazo.app.shared.license

import com.melsazo.app.shared.license.RefusingLicensingService.Companion.installation
import com.melsazo.app.shared.license.RefusingLicensingService.Companion.json
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * An expired trial with no entitlement asks for an activation code, shows it with its countdown
 * while polling, and offers a new one once it expired; the service never grants one.
 */
@RunWith(RobolectricTestRunner::class)
class LicensingActivationTest {
    @get:Rule
    val keyStore = AndroidKeyStoreRule()

    @Test
    fun expiredTrialShowsCodeUntilItExpiresThenGeneratesAnother() = runTest {
        val service = RefusingLicensingService(this)
        // The answer lambda reads this on each request, so changing it later switches the next
        // code requests to a rate-limited reply.
        var codeAnswer: Int = 201
        // The issued code expires thirty seconds after SERVER_TIME, which is also where the test
        // clock starts.
        service.answer = { path, id ->
            when {
                // Registration and every entitlement refresh report the trial as expired.
                !path.endsWith("activation-codes") -> json(200, installation(id, "expired"))
                codeAnswer == 429 -> json(429, "{}", "Retry-After" to "5")
                else -> json(
                    201,
                    """{"ok":true,"requestId":"0123456789abcdef0123456789abcdef","serverTime":"${RefusingLicensingService.SERVER_TIME}",""" +
                        """"activationCode":{"code":"123456","displayCode":"123 456","expiresAt":"2026-01-15T10:00:30Z"}}""",
                )
            }
        }
        // backgroundScope cancels the loop when the test body ends.
        backgroundScope.launch { service.coordinator.runForeground() }
        val shown = service.coordinator.state.first { it is LicensingGateState.ActivationCodeAvailable }
            as LicensingGateState.ActivationCodeAvailable
        assertEquals("123 456", shown.displayCode)
        // The clock starts at SERVER_MILLIS with virtual time at zero, so the full thirty seconds
        // remain.
        assertEquals(30L, shown.remainingSeconds)

        // Virtual time runs through the thirty seconds until the code lapses. At one poll every
        // five seconds that makes 30 / 5 = 6 entitlement calls.
        service.awaitState(LicensingGateState.ActivationCodeExpired)
        val paths = service.calls.value.map { it.first }
        // Registration is the first request made.
        assertEquals("installations", paths.first())
        // The code was requested only once before it expired.
        assertEquals(1, paths.count { it.endsWith("activation-codes") })
        // Polled every 5 s while the code was shown.
        assertEquals(6, paths.count { it.endsWith("/entitlement") })

        // Later code requests get 429 with Retry-After 5, which the gate reports as
        // ActivationRateLimited(5).
        codeAnswer = 429
        service.coordinator.requestActivationCode()
        service.awaitState(LicensingGateState.ActivationRateLimited(5L))
        // The second code request was sent and refused.
        assertEquals(2, service.calls.value.count { it.first.endsWith("activation-codes") })
    }
}

/*
 * Exercises playback recovery in two parts. PlaybackReconnection is run against a fake clock, a
 * fake scheduler that only records timers, and a list of recovery requests. Each failure of the
 * current attempt schedules a delayed request until the policy's automatic retries are used up.
 * After that, only a manual retry can continue, and a permanent failure rules that out too.
 * classifyMedia3ReconnectionFailure maps Media3 error codes, HTTP status, headers, body and a
 * revocation flag to failure kinds.
 */
package com.melsazo.app.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.melsazo.app.shared.domain.connection.ConnectionId
import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRecoveryTest {
    /**
     * Fake elapsed time. It moves forward only when runTimer fires a callback.
     */
    private var now = 0L
    /**
     * Pending callbacks with their delays, in the order they were scheduled. They never fire on
     * their own.
     */
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private val requests = mutableListOf<RecoveryRequest>()
    /**
     * The timer handed back is a no-op lambda, so the test controls every firing through runTimer.
     */
    private val engine = PlaybackReconnection(
        elapsedMs = { now },
        scheduler = { delayMs, callback -> timers += delayMs to callback; ReconnectionTimer {} },
        requestRecovery = { requests += it },
    )

    /**
     * Fires the oldest pending callback after moving the clock by its delay, and returns that
     * delay so the test can check the wait.
     */
    private fun runTimer(): Long {
        val (delay, callback) = timers.removeAt(0)
        now += delay
        callback()
        return delay
    }

    @Test
    fun automaticRetriesFollowThePolicyThenWaitForAManualRetry() {
        // begin starts attempt 7 of a Vod session and returns the attempt token that later
        // failures must carry.
        var attempt = engine.begin(checkNotNull(ConnectionId.from("connection-1")), 7L, PlaybackKind.Vod)
        // The Vod position passed with the failure comes back as a checkpoint in the recovery
        // request fired after 1_000 ms.
        engine.failed(attempt, ReconnectionFailure(ReconnectionFailureKind.Timeout), VodRecoveryPosition(42_000L, true))
        assertEquals(1_000L, runTimer())
        assertEquals(RecoveryPosition.VodCheckpoint(42_000L), requests.last().position)
        assertEquals(1, requests.last().automaticAttempt)

        // A Retry-After hint only lengthens the wait.
        attempt = requests.last().attempt
        engine.failed(attempt, ReconnectionFailure(ReconnectionFailureKind.RecoverableHttp, retryAfterMs = 5_000L))
        assertEquals(5_000L, runTimer())
        attempt = requests.last().attempt
        engine.failed(attempt, ReconnectionFailure(ReconnectionFailureKind.TemporaryNetwork))
        // The third automatic retry waits 7_000 ms, and each request reports a limit of 3.
        assertEquals(7_000L, runTimer())
        assertEquals(3, requests.last().automaticLimit)

        // The policy's three delays are used up: the next failure waits for the user.
        attempt = requests.last().attempt
        engine.failed(attempt, ReconnectionFailure(ReconnectionFailureKind.Timeout))
        // The fourth failure leaves the engine Exhausted and schedules no timer. A manual retry on
        // that same attempt succeeds and starts a new recovering attempt.
        val exhausted = engine.state as ReconnectionState.Exhausted
        assertTrue(timers.isEmpty())
        assertTrue(engine.retryManually(attempt))
        assertTrue(engine.isRecovering(requests.last().attempt))

        // A stale attempt changes nothing, and a permanent failure allows no manual retry.
        engine.failed(exhausted.attempt, ReconnectionFailure(ReconnectionFailureKind.Timeout))
        assertTrue(engine.state is ReconnectionState.Recovering)
        // A new begin replaces the Vod session with a Live one. Its Permanent failure leaves no
        // manual retry time, and retryManually returns false.
        val live = engine.begin(checkNotNull(ConnectionId.from("connection-1")), 8L, PlaybackKind.Live)
        engine.failed(live, ReconnectionFailure(ReconnectionFailureKind.Permanent))
        assertNull((engine.state as ReconnectionState.Exhausted).manualRetryAtElapsedMs)
        assertFalse(engine.retryManually(live))
    }

    @Test
    fun media3ErrorsAreClassifiedForRecovery() {
        // Wraps a status code, body and headers in Media3's invalid-response exception under the
        // bad-HTTP-status error code, with the wall clock fixed at 0.
        fun http(code: Int, body: String = "", headers: Map<String, List<String>> = emptyMap()) =
            classifyMedia3ReconnectionFailure(
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                HttpDataSource.InvalidResponseCodeException(
                    code, null, IOException(), headers, DataSpec(Uri.parse("http://localhost/live.ts")), body.toByteArray(),
                ),
                wallClockMs = 0L,
            )
        // A 503 with retry-after of 120 seconds becomes RecoverableHttp with 120 × 1000 = 120_000
        // ms.
        assertEquals(
            ReconnectionFailure(ReconnectionFailureKind.RecoverableHttp, 120_000L),
            http(503, headers = mapOf("retry-after" to listOf("120"))),
        )
        assertEquals(ReconnectionFailureKind.HttpUnauthorized, http(401).kind)
        assertEquals(ReconnectionFailureKind.MediaNotFound, http(404).kind)
        // The same 503 becomes Permanent when its body reports that the connection limit was
        // reached. The body outweighs the status here.
        assertEquals(ReconnectionFailureKind.Permanent, http(503, body = "Max connections reached").kind)
        assertEquals(
            ReconnectionFailureKind.Timeout,
            classifyMedia3ReconnectionFailure(
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, SocketTimeoutException(), 0L,
            ).kind,
        )
        // The revocation flag decides the kind even with a timeout error code and no cause.
        assertEquals(
            ReconnectionFailureKind.AuthorizationRevoked,
            classifyMedia3ReconnectionFailure(PlaybackException.ERROR_CODE_TIMEOUT, null, 0L, authorizationRevoked = true).kind,
        )
    }
}

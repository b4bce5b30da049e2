/*
 * Checks how ConnectionProbe.checkXtream turns an Xtream account reply into a result. A MockEngine
 * returns a fixed body and status and records each URL requested. The cases map the auth field and
 * the HTTP status to success, rejected credentials, a malformed reply or an HTTP error.
 */
package com.melsazo.app.shared.network

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric: kotlinx.coroutines looks up android.os.Build when an exception crosses
 * a dispatcher, and in a plain JVM that lookup leaves the class broken for later Robolectric tests
 * of the same fork.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionProbeTest {
    /**
     * Validated once, and the cast throws if the draft is ever judged invalid. The password
     * contains an @, so its URL encoding shows up in the request.
     */
    private val profile = (
        ConnectionProfileValidator.validateXtream(
            ConnectionId.from("c1")!!,
            XtreamConnectionDraft("Home", "http://localhost:8080/base/", "user", "p@ss"),
            ConnectionTimestamps(ConnectionTimestamp(1L)),
        ) as ConnectionValidationResult.Valid<XtreamConnectionProfile>
        ).value

    /**
     * Each call builds a fresh client, so urls holds only that probe's requests.
     */
    private fun probe(body: String, status: HttpStatusCode = HttpStatusCode.OK, urls: MutableList<String> = mutableListOf()) =
        runBlocking {
            ConnectionProbe(HttpClient(MockEngine { request -> urls += request.url.toString(); respond(body, status) }))
                .checkXtream(profile)
        }

    @Test
    fun xtreamAuthDecidesTheOutcome() {
        val urls = mutableListOf<String>()
        val success = probe(
            """{"user_info":{"auth":"1","status":"Active","exp_date":"1900000000","max_connections":"2"},"server_info":{"server_name":"s1"}}""",
            urls = urls,
        )
        // Exactly one request is made. The base path is kept before player_api.php, and the @ in
        // the password becomes %40.
        assertEquals("http://localhost:8080/base/player_api.php?username=user&password=p%40ss", urls.single())
        // max_connections "2" becomes the Int 2, and server_name fills the last field. The third
        // field stays null because the reply has nothing for it.
        assertEquals(
            ConnectionCheckResult.XtreamSuccess(XtreamAccountSummary("Active", "1900000000", null, 2, "s1")),
            success,
        )
        // A bare top-level auth of true is also accepted, with every summary field null.
        assertEquals(ConnectionCheckResult.XtreamSuccess(XtreamAccountSummary(null, null, null, null, null)), probe("""{"auth":true}"""))
        // A numeric 0 and the string "false" both reject, and so does a 401 with an empty body.
        assertEquals(ConnectionCheckResult.XtreamCredentialsRejected, probe("""{"user_info":{"auth":0}}"""))
        assertEquals(ConnectionCheckResult.XtreamCredentialsRejected, probe("""{"user_info":{"auth":"false"}}"""))
        assertEquals(ConnectionCheckResult.XtreamCredentialsRejected, probe("", HttpStatusCode.Unauthorized))
    }

    @Test
    fun malformedRepliesAreNotRejections() {
        val malformed = ConnectionCheckResult.Failure(ConnectionCheckError.MALFORMED_RESPONSE)
        // A missing auth, an unknown auth value and a non-JSON body are all reported as malformed,
        // not as rejected credentials.
        assertEquals(malformed, probe("""{"user_info":{"status":"Active"}}"""))
        assertEquals(malformed, probe("""{"user_info":{"auth":"maybe"}}"""))
        assertEquals(malformed, probe("<html>"))
        // A 500 status gives HTTP_ERROR instead of a parse result.
        assertEquals(ConnectionCheckResult.Failure(ConnectionCheckError.HTTP_ERROR), probe("", HttpStatusCode.InternalServerError))
    }
}

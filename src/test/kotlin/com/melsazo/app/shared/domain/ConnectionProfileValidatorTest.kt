/*
 * Tests ConnectionProfileValidator. normalizeXtreamBaseUrl must keep http and https URLs with a
 * host and a usable port and return null for the listed malformed forms. validateXtream and
 * validateM3u must report every field error together in field order, or build a profile from
 * trimmed values.
 */
package com.melsazo.app.shared.domain

import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationCode.INVALID_HTTP_URL
import com.melsazo.app.shared.domain.connection.ConnectionValidationCode.REQUIRED
import com.melsazo.app.shared.domain.connection.ConnectionValidationError
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.M3uConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectionProfileValidatorTest {
    private val id = ConnectionId.from("c1")!!
    private val times = ConnectionTimestamps(ConnectionTimestamp(1L))

    /**
     * Returns the normalized string, or null when the input is rejected.
     */
    private fun serverUrl(value: String): String? = ConnectionProfileValidator.normalizeXtreamBaseUrl(value)?.value

    @Test
    fun serverUrlsNeedHttpSchemeHostAndPortInRange() {
        // Surrounding spaces and the trailing slash are removed, while the path stays.
        assertEquals("http://localhost:8080/path", serverUrl(" http://localhost:8080/path/ "))
        // A bracketed IPv6 literal with a port passes, as does a dotted IPv4 address below.
        assertEquals("https://[::1]:443", serverUrl("https://[::1]:443"))
        assertEquals("http://10.0.2.2:8080", serverUrl("http://10.0.2.2:8080"))
        // Each of these is rejected. They cover a non-http scheme, no scheme, no host, a space,
        // port 0 or 65536, an empty port, extra colons, user info, a query and an underscore in
        // the host. The input string doubles as the assertion message.
        listOf(
            "ftp://host", "host:80", "http://", "http://ho st", "http://host:0", "http://host:65536",
            "http://host:", "http://a:b:c", "http://user@host", "http://host?x=1", "http://host_name",
        ).forEach { assertNull(it, serverUrl(it)) }
    }

    @Test
    fun everyFieldErrorIsReportedAtOnce() {
        // The blank name, port 99999, empty username, blank password and "nope" EPG URL each
        // produce an error, and all five come back in field order.
        val invalid = ConnectionProfileValidator.validateXtream(id, XtreamConnectionDraft(" ", "http://host:99999", "", " ", "nope"), times)
        assertEquals(
            ConnectionValidationResult.Invalid(
                listOf(
                    ConnectionValidationError(ConnectionField.DISPLAY_NAME, REQUIRED),
                    ConnectionValidationError(ConnectionField.SERVER_URL, INVALID_HTTP_URL),
                    ConnectionValidationError(ConnectionField.USERNAME, REQUIRED),
                    ConnectionValidationError(ConnectionField.PASSWORD, REQUIRED),
                    ConnectionValidationError(ConnectionField.EPG_URL, INVALID_HTTP_URL),
                ),
            ),
            invalid,
        )
        // The M3U draft with an empty playlist URL fails with a single REQUIRED error.
        val m3u = ConnectionProfileValidator.validateM3u(id, M3uConnectionDraft("List", ""), times)
        assertEquals(ConnectionValidationResult.Invalid(listOf(ConnectionValidationError(ConnectionField.PLAYLIST_URL, REQUIRED))), m3u)
        // Name and username are trimmed, the password keeps its spaces, and a blank EPG URL
        // becomes null.
        val valid = ConnectionProfileValidator.validateXtream(id, XtreamConnectionDraft(" Home ", "http://host", " u ", " p ", " "), times)
        val profile = (valid as ConnectionValidationResult.Valid<XtreamConnectionProfile>).value
        assertEquals("Home", profile.displayName.value)
        assertEquals("u", profile.credentials.username)
        assertEquals(" p ", profile.credentials.password.useSecret { it })
        assertNull(profile.epgUrl)
    }
}

/*
 * Provides shared fixtures for the catalog tests. One is a mock HTTP client whose answer depends
 * on the action query parameter and which appends every requested URL to seen. The other is a
 * validated Xtream profile whose server URL and credentials appear in the expected request URLs.
 */
package com.melsazo.app.shared.catalog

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

/** Answers player_api.php by its action; [statuses] overrides the status of an action. */
internal fun xtreamClient(bodies: Map<String, String>, statuses: Map<String, HttpStatusCode> = emptyMap(), seen: MutableList<String> = mutableListOf()) =
    HttpClient(
        MockEngine { request ->
            seen += request.url.toString()
            // A request without an action parameter is looked up under the empty key.
            val action = request.url.parameters["action"].orEmpty()
            // An action missing from bodies gets an empty body. A status override still sends the
            // mapped body if there is one, so a rejected call can carry content.
            respond(bodies[action].orEmpty(), statuses[action] ?: HttpStatusCode.OK)
        },
    )

internal val xtreamProfile: XtreamConnectionProfile = (
    ConnectionProfileValidator.validateXtream(
        ConnectionId.from("c1")!!,
        XtreamConnectionDraft("Home", "http://localhost:8080", "u", "p"),
        ConnectionTimestamps(ConnectionTimestamp(1L)),
    ) as ConnectionValidationResult.Valid<XtreamConnectionProfile>
    ).value

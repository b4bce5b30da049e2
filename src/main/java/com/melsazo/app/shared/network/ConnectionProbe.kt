/*
 * Checks a provider connection with one HTTP GET and turns the outcome into a
 * ConnectionCheckResult. For Xtream profiles it calls player_api.php with the credentials as query
 * parameters, reads a bounded prefix of the body and decides from the JSON auth flag. For M3U
 * profiles it only checks that the first bytes carry the #EXTM3U header. Both paths cancel the
 * body channel when done, rethrow cancellation and map any other throwable to a
 * ConnectionCheckError.
 */
package com.melsazo.app.shared.network

import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

internal class ConnectionProbe(
    private val client: HttpClient,
    private val config: ConnectionProbeConfig = ConnectionProbeConfig(),
) : ConnectionChecker {
    override suspend fun checkXtream(profile: XtreamConnectionProfile): ConnectionCheckResult {
        return try {
            val password = profile.credentials.password.useSecret { it }
            val response =
                client.get {
                    url(xtreamUrl(profile.serverUrl.value, profile.credentials.username, password))
                }
            // A 401 or 403 counts as rejected credentials before any body is read, and the body is
            // cancelled unread.
            if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
                response.bodyAsChannel().cancel(null)
                return ConnectionCheckResult.XtreamCredentialsRejected
            }
            if (response.status.value !in 200..299) {
                response.bodyAsChannel().cancel(null)
                return ConnectionCheckResult.Failure(ConnectionCheckError.HTTP_ERROR)
            }

            // Reading and parsing failures both count as a malformed response.
            val root =
                runCatching {
                    val json = Json { ignoreUnknownKeys = true }
                    // Only the first limit plus one bytes are parsed, so a larger reply cut off
                    // mid-document fails parsing and is reported as malformed.
                    val text = readLimited(response, config.playlistPrefixBytes)
                    json.parseToJsonElement(text)
                }
                    .getOrNull()
                    ?.let { it as? JsonObject }
            if (root == null) {
                ConnectionCheckResult.Failure(ConnectionCheckError.MALFORMED_RESPONSE)
            } else {
                val userInfo = root["user_info"] as? JsonObject
                // The auth flag is looked up in user_info first and falls back to a top-level auth
                // field.
                val auth = authValue(userInfo?.get("auth") ?: root["auth"])
                when (auth) {
                    true ->
                        ConnectionCheckResult.XtreamSuccess(
                            XtreamAccountSummary(
                                accountStatus = userInfo.string("status"),
                                expiresAt = userInfo.string("exp_date"),
                                activeConnections = userInfo.int("active_cons"),
                                maximumConnections = userInfo.int("max_connections"),
                                serverName = (root["server_info"] as? JsonObject).string("server_name"),
                            ),
                        )
                    false -> ConnectionCheckResult.XtreamCredentialsRejected
                    // Null means the flag was missing or had a value authValue does not recognise.
                    null -> ConnectionCheckResult.Failure(ConnectionCheckError.MALFORMED_RESPONSE)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as a
            // connection failure.
            throw error
        } catch (error: Throwable) {
            ConnectionCheckResult.Failure(error.toSafeError())
        }
    }

    override suspend fun checkM3u(profile: M3uConnectionProfile): ConnectionCheckResult {
        return try {
            val response = client.get { url(profile.playlistUrl.value) }
            if (response.status.value !in 200..299) {
                response.bodyAsChannel().cancel(null)
                return ConnectionCheckResult.Failure(ConnectionCheckError.HTTP_ERROR)
            }
            // Only the first bytes are needed for the signature check, so at most
            // m3uSignatureBytes plus one bytes are read.
            val prefix = readLimited(response, config.m3uSignatureBytes)
            if (hasM3uSignature(prefix)) {
                ConnectionCheckResult.M3uSuccess
            } else {
                ConnectionCheckResult.Failure(ConnectionCheckError.INVALID_PLAYLIST)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            ConnectionCheckResult.Failure(error.toSafeError())
        }
    }

    fun close() {
        client.close()
    }

    private suspend fun readLimited(
        response: HttpResponse,
        limit: Int,
    ): String {
        val channel = response.bodyAsChannel()
        try {
            // This reads at most limit plus one bytes, so a limit of 1024 reads up to 1025. The
            // finally block cancels the channel so the rest of the body is not read.
            return channel.readRemaining((limit + 1).toLong())
                .readBytes()
                .decodeToString()
        } finally {
            channel.cancel(null)
        }
    }

    private fun hasM3uSignature(value: String): Boolean {
        // A UTF-8 byte order mark decodes to U+FEFF, so it is stripped before leading whitespace
        // is trimmed.
        val normalized = value.removePrefix(Utf8ByteOrderMark).trimStart()
        // The character after the tag must be whitespace or absent. For example, "#EXTM3U" alone
        // or "#EXTM3U\n#EXTINF" passes, but "#EXTM3UX" fails.
        return normalized.startsWith("#EXTM3U") &&
            normalized.getOrNull(7)?.isWhitespace() != false
    }

    private fun xtreamUrl(
        base: String,
        username: String,
        password: String,
    ): Url =
        URLBuilder(base).apply {
            appendPathSegments("player_api.php")
            parameters.append("username", username)
            parameters.append("password", password)
        }.build()

    private fun authValue(value: JsonElement?): Boolean? {
        val primitive = value as? JsonPrimitive ?: return null
        primitive.booleanOrNull?.let { return it }
        // String forms are trimmed and lowercased, so " TRUE " gives true, "0" gives false and "2"
        // gives null.
        return when (primitive.contentOrNull?.trim()?.lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }

    private fun JsonObject?.string(name: String): String? =
        (this?.get(name) as? JsonPrimitive)?.contentOrNull

    /**
     * The value is read as text first, so both the string "3" and the number 3 yield 3, while
     * non-numeric text yields null.
     */
    private fun JsonObject?.int(name: String): Int? =
        string(name)?.toIntOrNull()

    /**
     * Timeouts get their own error, and every other throwable goes through platformNetworkError.
     */
    private fun Throwable.toSafeError(): ConnectionCheckError =
        when (this) {
            is HttpRequestTimeoutException -> ConnectionCheckError.TIMEOUT
            else -> platformNetworkError()
        }

}

private const val Utf8ByteOrderMark = "\uFEFF"

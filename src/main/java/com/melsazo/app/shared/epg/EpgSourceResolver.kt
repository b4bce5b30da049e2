/*
 * Looks up a connection's profile and maps it to a guide source resolution. M3U profiles use their
 * own guide URL or report NotConfigured. Xtream profiles fall back to a URL built from the server
 * address and credentials. Every URL is normalized before it is wrapped. Any thrown error other
 * than cancellation becomes GENERIC.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

import java.util.concurrent.CancellationException

public class EpgSourceResolver(
    private val repository: ConnectionRepository,
) {
    public suspend fun resolve(connectionId: ConnectionId): EpgSourceResolution =
        runCatching {
            // An explicit but invalid guide URL gives INVALID_SOURCE. For Xtream profiles it does
            // not fall back to the derived URL.
            when (val profile = repository.findById(connectionId)) {
                null -> EpgSourceResolution.Failure(EpgSourceError.PROFILE_NOT_FOUND)
                is M3uConnectionProfile -> profile.epgUrl
                    ?.let { toSource(it.value) }
                    ?: EpgSourceResolution.NotConfigured
                is XtreamConnectionProfile -> profile.epgUrl
                    ?.let { toSource(it.value) }
                    ?: derivedXtream(profile)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            EpgSourceResolution.Failure(EpgSourceError.GENERIC)
        }

    /**
     * A null result from normalizeHttpUrl means the address is unsupported.
     */
    private fun toSource(url: String): EpgSourceResolution =
        ConnectionProfileValidator.normalizeHttpUrl(url)
            ?.let { normalized ->
                EpgSourceResolution.Success(EpgSource.from(normalized.value))
            }
            ?: EpgSourceResolution.Failure(EpgSourceError.INVALID_SOURCE)

    // Without an explicit guide URL, use the server's xmltv.php endpoint with the account credentials.
    private fun derivedXtream(profile: XtreamConnectionProfile): EpgSourceResolution =
        profile.credentials.password.useSecret { password ->
            val url = URLBuilder(profile.serverUrl.value).apply {
                appendPathSegments("xmltv.php")
                parameters.append("username", profile.credentials.username)
                parameters.append("password", password)
            }.build().toString()
            toSource(url)
        }
}

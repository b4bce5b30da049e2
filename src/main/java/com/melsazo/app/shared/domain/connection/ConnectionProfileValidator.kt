/*
 * Turns raw Xtream and M3U connection drafts into validated profiles or into a list of field
 * errors. Each validate method trims the text, normalizes URLs through normalizeHttpUrl and
 * isHttpUrl, and records every failing field instead of stopping at the first one. It builds the
 * profile only when no error was recorded. URL checks are string rules over the scheme and
 * authority, not a full URL parser.
 */
package com.melsazo.app.shared.domain.connection

object ConnectionProfileValidator {
    /**
     * Requires a display name, server URL, username and password; the EPG URL is optional but must
     * be valid when given. The id and timestamps go into the profile unchecked.
     */
    fun validateXtream(
        id: ConnectionId,
        draft: XtreamConnectionDraft,
        timestamps: ConnectionTimestamps,
    ): ConnectionValidationResult<XtreamConnectionProfile> {
        val errors = mutableListOf<ConnectionValidationError>()
        val discriminatedName = normalizeText(draft.displayName)
        val discriminatedUsername = normalizeText(draft.username)
        // Normalizing up front lets both the error checks and the profile built below use the same
        // result.
        val normalizedServerUrl = normalizeXtreamBaseUrl(draft.serverUrl)
        val normalizedEpgUrl = normalizeOptionalHttpUrl(draft.epgUrl)

        if (discriminatedName.isEmpty()) {
            errors += required(ConnectionField.DISPLAY_NAME)
        }
        // Blank text is reported as REQUIRED and only non-blank text that fails normalization as
        // INVALID_HTTP_URL, so each field gets at most one error.
        if (draft.serverUrl.trim().isEmpty()) {
            errors += required(ConnectionField.SERVER_URL)
        } else if (normalizedServerUrl == null) {
            errors += invalidUrl(ConnectionField.SERVER_URL)
        }
        if (discriminatedUsername.isEmpty()) {
            errors += required(ConnectionField.USERNAME)
        }
        // Only blankness is checked, and the password is stored untrimmed, so "  pw " keeps its
        // spaces.
        if (draft.password.isBlank()) {
            errors += required(ConnectionField.PASSWORD)
        }
        addOptionalEpgError(draft.epgUrl, normalizedEpgUrl, errors)

        // The lambda runs only when no errors exist, and a null server URL always adds an error
        // above, so requireNotNull cannot throw here.
        return errors.toResult {
            XtreamConnectionProfile(
                id = id,
                displayName = ConnectionDisplayName(discriminatedName),
                serverUrl = requireNotNull(normalizedServerUrl),
                credentials = XtreamCredentials(
                    username = discriminatedUsername,
                    password = ConnectionPassword.from(draft.password),
                ),
                epgUrl = normalizedEpgUrl,
                createdAt = timestamps.createdAt,
                lastUsedAt = timestamps.lastUsedAt,
            )
        }
    }

    /**
     * Follows the same flow with only a playlist URL required; that URL goes through
     * normalizeHttpUrl alone, so it may keep a query, fragment or userinfo.
     */
    fun validateM3u(
        id: ConnectionId,
        draft: M3uConnectionDraft,
        timestamps: ConnectionTimestamps,
    ): ConnectionValidationResult<M3uConnectionProfile> {
        val errors = mutableListOf<ConnectionValidationError>()
        val discriminatedName = normalizeText(draft.displayName)
        val normalizedPlaylistUrl = normalizeHttpUrl(draft.playlistUrl)
        val normalizedEpgUrl = normalizeOptionalHttpUrl(draft.epgUrl)

        if (discriminatedName.isEmpty()) {
            errors += required(ConnectionField.DISPLAY_NAME)
        }
        if (draft.playlistUrl.trim().isEmpty()) {
            errors += required(ConnectionField.PLAYLIST_URL)
        } else if (normalizedPlaylistUrl == null) {
            errors += invalidUrl(ConnectionField.PLAYLIST_URL)
        }
        addOptionalEpgError(draft.epgUrl, normalizedEpgUrl, errors)

        return errors.toResult {
            M3uConnectionProfile(
                id = id,
                displayName = ConnectionDisplayName(discriminatedName),
                playlistUrl = requireNotNull(normalizedPlaylistUrl),
                epgUrl = normalizedEpgUrl,
                createdAt = timestamps.createdAt,
                lastUsedAt = timestamps.lastUsedAt,
            )
        }
    }

    fun normalizeXtreamBaseUrl(value: String): XtreamBaseUrl? {
        val normalized = normalizeHttpUrl(value)?.value ?: return null
        if (normalized.contains('?') || normalized.contains('#')) return null
        // Because '?' and '#' were rejected above, the authority ends at the first '/' or at the
        // end of the text.
        val authority = normalized.substringAfter("://").substringBefore('/')
        if (authority.contains('@')) return null
        return normalized.trimEnd('/').ifEmpty { null }?.let { XtreamBaseUrl(it) }
    }

    fun normalizeHttpUrl(value: String): HttpUrl? {
        val candidate = value.trim()
        return if (isHttpUrl(candidate)) HttpUrl(candidate) else null
    }

    /**
     * Treats null, empty and blank input as absent rather than invalid; addOptionalEpgError
     * separates absent from invalid by checking the raw value.
     */
    fun normalizeOptionalHttpUrl(value: String?): HttpUrl? {
        val candidate = value?.trim()?.ifEmpty { null } ?: return null
        return normalizeHttpUrl(candidate)
    }

    fun normalizeText(value: String): String {
        return value.trim()
    }

    private fun addOptionalEpgError(
        rawValue: String?,
        normalizedValue: HttpUrl?,
        errors: MutableList<ConnectionValidationError>,
    ) {
        if (!rawValue.isNullOrBlank() && normalizedValue == null) {
            errors.add(invalidUrl(ConnectionField.EPG_URL))
        }
    }

    private fun isHttpUrl(value: String): Boolean {
        if (value.any(Char::isWhitespace)) return false
        val schemeEnd = value.indexOf("://")
        // A result of -1 means "://" is missing and 0 means the scheme is empty; both fail.
        if (schemeEnd <= 0) return false
        val scheme = value.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return false
        val afterScheme = value.substring(schemeEnd + 3)
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (authorityEnd == -1) afterScheme else afterScheme.take(authorityEnd)
        return isValidAuthority(authority)
    }

    // Accepts at most one userinfo part, a host or bracketed IPv6 literal, and an optional port in 1..65535.
    private fun isValidAuthority(value: String): Boolean {
        if (value.isEmpty() || value.count { it == '@' } > 1) return false
        val hostAndPort = if (value.any { it == '@' }) {
            // Whatever comes before '@' is not checked, but an empty host part after it fails.
            value.substringAfter('@').ifEmpty { null } ?: return false
        } else {
            value
        }
        val hostValue: String
        val portValue: String
        // For "[::1]:8080", end is 4, the suffix is ":8080", the host is "::1" and the port is
        // "8080"; end <= 1 rejects "[]" and a missing ']'.
        if (hostAndPort.startsWith("[")) {
            val end = hostAndPort.indexOf(']')
            if (end <= 1) return false
            val suffix = hostAndPort.substring(end + 1)
            // After ']' only ':' followed by a port may appear, and a bare ':' is rejected.
            if (suffix.isNotEmpty() && !suffix.startsWith(':') || suffix == ":") return false
            hostValue = hostAndPort.substring(1, end)
            portValue = suffix.removePrefix(":")
        } else {
            val firstColon = hostAndPort.indexOf(':')
            val lastColon = hostAndPort.lastIndexOf(':')
            // An unbracketed host may hold at most one colon, so an IPv6 address without brackets
            // fails.
            if (firstColon != lastColon) return false
            if (lastColon == -1) {
                hostValue = hostAndPort
                portValue = ""
            } else {
                // A trailing colon such as "host:" has no port and fails.
                if (lastColon == hostAndPort.lastIndex) return false
                hostValue = hostAndPort.substring(0, lastColon)
                portValue = hostAndPort.substring(lastColon + 1)
            }
        }
        // Host characters are limited to letters, digits, '.', '-' and ':'; isLetterOrDigit also
        // lets non-ASCII letters through.
        if (hostValue.isEmpty() || !hostValue.all { it.isLetterOrDigit() || it in ".-:" }) return false
        val port = portValue.toLongOrNull()
        // The digit check rejects "+80" even though toLongOrNull parses it; numbers too long for a
        // Long give null and fail the range, and port 0 fails too.
        return portValue.isEmpty() || (portValue.all(Char::isDigit) && port in 1L..65535L)
    }

    private fun required(field: ConnectionField): ConnectionValidationError {
        return ConnectionValidationError(field, ConnectionValidationCode.REQUIRED)
    }

    private fun invalidUrl(field: ConnectionField): ConnectionValidationError {
        return ConnectionValidationError(field, ConnectionValidationCode.INVALID_HTTP_URL)
    }

    /**
     * Inline, so the profile lambda runs only for an empty list; otherwise the list goes into
     * Invalid as is, in the order the checks ran.
     */
    private inline fun <T> List<ConnectionValidationError>.toResult(
        value: () -> T,
    ): ConnectionValidationResult<T> {
        return if (isEmpty()) ConnectionValidationResult.Valid(value()) else ConnectionValidationResult.Invalid(this)
    }
}

/*
 * Cleans an optional display title and image URL before a collection item's hint is persisted.
 * forStorage drops titles that contain a scheme separator or Xtream secrets. Live items send their
 * image through liveLogoReference, which tolerates queries; other items use publicImageReference,
 * which demands a known image extension. The surviving reference is then dropped if it equals the
 * profile's EPG or M3U playlist URL, or if it embeds Xtream credentials.
 */
package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.preferences.persistedDisplayImageUrl
import com.melsazo.app.shared.preferences.persistedDisplayText
import io.ktor.http.decodeURLPart

// Optional display hint (title and image) kept alongside a collection item.
data class CollectionPresentation(
    val title: String?,
    val imageUrl: String?,
    val updatedAtMillis: Long = 0L,
) {
    /**
     * Title and image URL are left out so that logged hints reveal neither.
     */
    override fun toString(): String = "CollectionPresentation(updatedAtMillis=$updatedAtMillis)"

    // Returns this hint re-validated for persistence against the owning profile, or null
    // when nothing is safe to store. Titles containing a URL or Xtream secrets are dropped,
    // as are images that match the EPG or playlist URL or use the Xtream credentials.
    internal fun forStorage(
        profile: ConnectionProfile? = null,
        type: CollectionItemType? = null,
    ): CollectionPresentation? {
        var title = persistedDisplayText(title)?.trim()?.takeIf { it.isNotEmpty() && !it.contains("://") }
        if (title != null && profile is XtreamConnectionProfile && containsXtreamSecret(title, profile)) {
            title = null
        }

        val isLive = type == CollectionItemType.Live
        // Only live logos may keep a query string; other types pass allowQuery = false.
        val image = persistedDisplayImageUrl(imageUrl, allowQuery = isLive)
        // The EPG and playlist comparisons below ignore case, so a logo that differs from the
        // playlist URL only in letter case is still dropped.
        val imageReference = when {
            image == null -> null

            isLive -> liveLogoReference(image, profile)

            else -> {
                publicImageReference(image)
            }
        }?.takeIf { reference ->
            !reference.equals(profile?.epgUrl?.value, ignoreCase = true) &&
                !(profile is M3uConnectionProfile && reference.equals(profile.playlistUrl.value, ignoreCase = true))
        }?.takeIf { reference ->
            profile !is XtreamConnectionProfile || !usesXtreamCredentials(reference, profile)
        }

        // The hint is kept if either field survives, and copy leaves updatedAtMillis unchanged.
        return if (title == null && imageReference == null) {
            null
        } else {
            copy(title = title, imageUrl = imageReference)
        }
    }
}

/**
 * Returns the URL with a lowercased scheme only when it points to a known image file and is
 * clearly not a credential- or playback-bearing URL; otherwise returns null.
 */
internal fun publicImageReference(url: String): String? {
    // normalizeHttpUrl only gates validity here; its result is discarded and the original text is
    // what gets returned.
    if (ConnectionProfileValidator.normalizeHttpUrl(url) == null) return null
    val rest = url.substringAfter("://")
    val pathAndQueryEncoded = rest.substringAfter('/', missingDelimiterValue = "")
    val pathAndQuery = try {
        pathAndQueryEncoded.decodeURLPart()
    } catch (e: Exception) {
        return null
    }
    if (pathAndQuery.any { it.isISOControl() || it in "" }) return null
    // The query is not stripped, so a.png?x=1 yields the extension png?x=1 and is rejected.
    val extension = pathAndQuery.substringAfterLast('/')
        .substringAfterLast('.', missingDelimiterValue = "").lowercase()
    if (extension !in imageExtensions) return null

    val segments = pathAndQuery.lowercase().split('/')
    if (segments.any { it in credentialPathSegments }) return null
    // Playback segments count only outside the last three. For example, live/u/p/1.png leaves
    // [live] and is rejected, while img/live/a/b.png leaves [img] and passes.
    val playbackScope = segments.dropLast(3)
    if (playbackScope.any { it in playbackPathSegments }) return null
    val scheme = url.substringBefore("://").lowercase()
    // Only the scheme is lowercased; host and path are kept as written.
    return "$scheme://${url.substringAfter("://")}"
}

/**
 * Returns the URL with a lowercased scheme unless it is invalid or plainly credential- or
 * playback-bearing. Unlike [publicImageReference], this accepts paths without a recognizable
 * image file extension and only rejects known non-image extensions.
 */
internal fun liveLogoReference(url: String, profile: ConnectionProfile?): String? {
    if (ConnectionProfileValidator.normalizeHttpUrl(url) == null) return null
    val rest = url.substringAfter("://")
    // Fragments, control characters, backslashes and spaces anywhere after the scheme reject the
    // URL outright.
    if ('#' in rest || rest.any { it.isISOControl() || it == '\\' || it == ' ' }) return null
    // The query is cut off first, so the extension and segment checks see only the path.
    val pathEncoded = rest.substringBefore('?').substringAfter('/', missingDelimiterValue = "")
    val path = try {
        pathEncoded.decodeURLPart()
    } catch (e: Exception) {
        return null
    }
    if (path.any { it in "\\;@" }) return null

    val extension = path.substringAfterLast('/').substringAfterLast('.', missingDelimiterValue = "").lowercase()
    if (extension in nonImageExtensions) return null

    val segments = path.lowercase().split('/')
    if (segments.any { it in credentialPathSegments }) return null
    if (segments.dropLast(3).any { it in playbackPathSegments }) return null

    // Parameter names match sensitiveQueryFragments by substring, so keyword or username are
    // rejected. Any value longer than 64 characters also rejects the URL.
    val query = rest.substringAfter('?', missingDelimiterValue = "")
    if (query.isNotEmpty()) {
        query.split('&').forEach { parameter ->
            val name = parameter.substringBefore('=').lowercase()
            val value = parameter.substringAfter('=', missingDelimiterValue = "")
            if (sensitiveQueryFragments.any { it in name }) return null
            if (value.length > 64) return null
        }
    }
    // The original text after the scheme, query included, is returned with only the scheme
    // lowercased.
    return "${url.substringBefore("://").lowercase()}://$rest"
}

/**
 * The username must equal the whole text. The password matches as the whole text, or as a
 * substring when it is at least 4 characters long; an empty password never matches.
 */
internal fun containsXtreamSecret(text: String, profile: XtreamConnectionProfile): Boolean =
    text == profile.credentials.username || profile.credentials.password.useSecret { secret ->
        secret.isNotEmpty() && (
            text == secret ||
                (secret.length >= 4 && text.contains(secret))
            )
    }

/**
 * A path that cannot be decoded counts as credential use, so the image is dropped.
 */
internal fun usesXtreamCredentials(url: String, profile: XtreamConnectionProfile): Boolean {
    val tail = url.substringAfter("://")
    val path = try {
        tail.substringAfter('/', missingDelimiterValue = "").decodeURLPart()
    } catch (e: Exception) {
        return true
    }
    // Host-part pieces split at @, backslash, % and # are added, so the username in user@host
    // becomes its own segment.
    val segments = path.split('/') +
        tail.substringBefore('/').split('@', '\\', '%', '#')

    // Exact segment matches apply to any non-empty secret. Substring matches need 4 or more
    // characters and look only at the decoded path; for example, the password abcd is found in
    // img/xabcdx.png.
    fun containsCredential(secret: String): Boolean =
        secret.isNotEmpty() && (
            secret in segments ||
                (secret.length >= 4 && path.contains(secret))
            )

    return containsCredential(profile.credentials.username) ||
        profile.credentials.password.useSecret(::containsCredential)
}

private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "avif", "svg", "bmp", "ico")
private val nonImageExtensions = emptySet<String>()
/**
 * Compared exactly against lowercased segments, and only outside the last three.
 */
private val playbackPathSegments = setOf("live", "movie", "series", "timeshift")
/**
 * Any lowercased segment equal to one of these rejects the URL, wherever it appears.
 */
private val credentialPathSegments = setOf("token", "auth", "password", "credentials", "signature")
private val sensitiveQueryFragments = listOf(
    "token", "auth", "pass", "secret", "key", "user",
    "login", "cred", "session", "expires", "hash",
)

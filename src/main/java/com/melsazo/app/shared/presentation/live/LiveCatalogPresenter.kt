package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator

val AllChannelsCategory = LiveCategoryId("all-channels")
val FavoritesCategory = LiveCategoryId("\u0000forgeiptv.virtual.favorites")
val RecentlyWatchedCategory = LiveCategoryId("\u0000forgeiptv.virtual.recent")

internal val virtualLiveCategories = setOf(
    AllChannelsCategory,
    FavoritesCategory,
    RecentlyWatchedCategory,
)

/** Checks a channel logo URL and returns the usable URL, if any, with diagnostics about it. */
fun evaluateLiveLogoUrl(raw: String?): LiveLogoUrlDecision {
    // Null, blank, or over 2,048 characters after trimming all count as missing.
    val text = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2_048 }
        ?: return LiveLogoUrlDecision(null, LiveLogoDiagnostics.missing())
    val rawScheme = text.substringBefore("://", "").lowercase()
    val scheme = when (rawScheme) {
        "http" -> LiveLogoScheme.HTTP
        "https" -> LiveLogoScheme.HTTPS
        else -> LiveLogoScheme.OTHER
    }
    // Only the authority is checked, so an '@' in the path or query does not count as user info.
    val afterScheme = text.substringAfter("://", "").substringBefore('/').substringBefore('?').substringBefore('#')
    val userInfo = afterScheme.contains('@')
    val query = text.contains('?')
    val fragment = text.contains('#')
    fun sanitize(value: String): String? =
        ConnectionProfileValidator.normalizeHttpUrl(value)?.value?.substringBefore('#')
    val normalized = sanitize(text)
    // First match wins: a non-HTTP(S) scheme reports INVALID_SCHEME even when user info is also
    // present.
    val reason = when {
        scheme == LiveLogoScheme.OTHER -> LiveLogoRejectReason.INVALID_SCHEME
        userInfo -> LiveLogoRejectReason.USER_INFO
        normalized == null -> LiveLogoRejectReason.MALFORMED
        else -> null
    }
    val safe = normalized?.takeIf { reason == null }
    val redacted = safe != null
    return LiveLogoUrlDecision(
        acceptedUrl = safe,
        diagnostics = LiveLogoDiagnostics(
            hasRawLogo = true,
            scheme = scheme,
            hasUserInfo = userInfo,
            hasQuery = query,
            hasFragment = fragment,
            accepted = redacted,
            rejectReason = reason,
        ),
    )
}

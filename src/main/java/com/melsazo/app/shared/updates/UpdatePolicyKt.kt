/*
 * Maps an installed version code and a cached manifest to a decision and a prompt. Both the cache
 * freshness check and the optional-prompt snooze use withinUpdateInterval.
 */
package com.melsazo.app.shared.updates

/**
 * 24 hours in milliseconds.
 */
const val UPDATE_CACHE_MILLIS: Long = 86_400_000

/**
 * 72 hours in milliseconds.
 */
const val UPDATE_LATER_MILLIS: Long = 259_200_000

fun decideUpdate(installedVersionCode: Int, manifest: UpdateManifest): UpdateDecision {
    require(installedVersionCode > 0)
    return when {
        // Example with minimum 5 and latest 8: installed 4 is Required, 6 is Optional, and 8 or 9
        // is UpToDate.
        installedVersionCode < manifest.minimumVersionCode -> UpdateDecision.Required
        installedVersionCode < manifest.latestVersionCode -> UpdateDecision.Optional
        else -> UpdateDecision.UpToDate
    }
}

fun isUpdateCacheFresh(cache: UpdateCache, nowMillis: Long): Boolean = cache.manifest != null &&
    withinUpdateInterval(cache.lastValidCheckAt, nowMillis, UPDATE_CACHE_MILLIS)

fun updatePrompt(cache: UpdateCache, installedVersionCode: Int, nowMillis: Long): UpdatePrompt {
    val manifest = cache.manifest ?: return UpdatePrompt.None
    return when (decideUpdate(installedVersionCode, manifest)) {
        UpdateDecision.UpToDate -> UpdatePrompt.None
        UpdateDecision.Required -> UpdatePrompt.Required(manifest)
        // An Optional prompt is hidden only while this same latest version was prompted less than
        // three days ago.
        UpdateDecision.Optional -> if (cache.lastPromptedVersionCode == manifest.latestVersionCode &&
            withinUpdateInterval(cache.lastPromptedAt, nowMillis, UPDATE_LATER_MILLIS)
        ) {
            UpdatePrompt.None
        } else {
            UpdatePrompt.Optional(manifest)
        }
    }
}

private fun withinUpdateInterval(timestamp: Long?, now: Long, interval: Long): Boolean =
    timestamp != null && timestamp >= 0 && now >= timestamp && now - timestamp < interval

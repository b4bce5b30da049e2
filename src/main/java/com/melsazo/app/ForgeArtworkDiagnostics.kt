/*
 * Tracks which content type each artwork URL was observed with, in a 256-entry map keyed by
 * normalised URL, and writes log lines only when a shared limiter allows them.
 */
package com.melsazo.app

import android.os.SystemClock
import android.util.Log
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashMap
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Bounded, rate-limited diagnostics for playback artwork references.
 */
object ForgeArtworkDiagnostics {
    private val references = LinkedHashMap<String, ArtworkContent>(16, 0.75f, true)
    private val limiter = ArtworkLogLimiter()
    private val serverIds = ArtworkServerIds()

    @Throws(NoSuchAlgorithmException::class)
    fun serverId(url: String?): String = serverIds.idFor(url)

    fun observe(content: ArtworkContent, url: String?) {
        if (url.isNullOrBlank()) {
            log(content, ArtworkEvent.Missing) { "reference=absent" }
            return
        }
        val key = lookupKey(url)
        synchronized(references) {
            val previous = references[key]
            // A URL seen with two different content types becomes Shared and stays Shared.
            references[key] = if (previous == null || previous == content) {
                content
            } else {
                ArtworkContent.Shared
            }
            // Access order puts the least recently used key first.
            if (references.size > 256) references.remove(references.keys.first())
        }
    }

    fun contentFor(url: String): ArtworkContent? = synchronized(references) {
        references[lookupKey(url)]
    }

    fun log(content: ArtworkContent, event: ArtworkEvent, fields: () -> String) {
        val suppressed = limiter.acquire(content, event, SystemClock.elapsedRealtime())
        // A negative result drops the line; a positive count is appended as the suppressed number.
        if (suppressed < 0) return
        val note = if (suppressed > 0) " suppressed=$suppressed" else ""
        Log.i("ForgeArtwork", "type=$content event=$event ${fields()}$note")
    }

    /**
     * Valid HTTP URLs are reparsed so equivalent spellings share one key.
     */
    private fun lookupKey(url: String): String = url.toHttpUrlOrNull()?.toString() ?: url
}

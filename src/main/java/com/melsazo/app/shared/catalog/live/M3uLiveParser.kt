/*
 * Turns M3U playlist lines into a live catalog, either through one parse call or incrementally
 * through a Session that gets lines via consume and ends with finish. An #EXTINF line becomes
 * pending metadata, an optional #EXTGRP sets the group for the next channel, and the next
 * non-comment line is resolved against the playlist URL to make a channel. The first error stops
 * the session and finish returns it. Otherwise success needs a header and at least one channel,
 * and dropped entries are counted as skipped.
 */
package com.melsazo.app.shared.catalog.live

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.epg.EpgChannelId

class M3uLiveParser(
    private val limits: LiveCatalogLimits = LiveCatalogLimits(),
) {

    fun parse(lines: Sequence<String>, playlistUrl: String): LiveCatalogResult {
        val session = begin(playlistUrl)
        // Once the session fails, the remaining lines are still iterated but not consumed.
        lines.forEach { line -> if (!session.isComplete) session.consume(line) }
        return session.finish()
    }

    fun begin(playlistUrl: String): Session = Session(playlistUrl)

    inner class Session internal constructor(private val playlistUrl: String) {
        private val channels = ArrayList<LiveChannel>()
        // The uncategorized category always comes first, even when no channel uses it, because the
        // linked map keeps insertion order.
        private val categories = linkedMapOf(uncategorizedCategory.id to uncategorizedCategory)
        private var skipped = 0
        private var pending: ExtInf? = null
        private var groupOverride: String? = null
        private var seenHeader = false
        private var failure: LiveCatalogResult.Failure? = null

        val isComplete: Boolean
            get() = failure != null

        fun consume(raw: String) {
            if (failure != null) return
            // Length is checked before trimming, so even an overlong line of whitespace fails the
            // whole session with LIMIT_EXCEEDED.
            if (raw.length > limits.maxLineLength) {
                failure = LiveCatalogResult.Failure(LiveCatalogError.LIMIT_EXCEEDED)
                return
            }
            val line = raw.removePrefix("\uFEFF").trim()
            when {
                // Blank lines before the header are ignored, but the first non-blank line must be
                // the header or the session fails.
                !seenHeader && line.isBlank() -> Unit
                !seenHeader -> {
                    if (!isHeader(line)) {
                        failure = LiveCatalogResult.Failure(LiveCatalogError.INVALID_PLAYLIST)
                    } else {
                        seenHeader = true
                    }
                }
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    if (pending != null) skipped++  // previous info without its URI
                    pending = parseExtInf(line)
                    // An #EXTINF without an unquoted comma cannot be parsed: it counts as skipped,
                    // and the URI after it is then ignored as an orphan.
                    if (pending == null) skipped++
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    // An empty #EXTGRP clears the override. addChannel resets the override once a
                    // channel is added, but it survives a skipped URL.
                    groupOverride = line.substringAfter(':').trim().takeIf(String::isNotEmpty)
                }
                line.isBlank() || line.startsWith("#") -> Unit  // EXTVLCOPT and unknown tags
                pending != null -> addChannel(line)
                else -> Unit // orphan URI without metadata
            }
        }

        fun finish(): LiveCatalogResult = failure ?: run {
            // Empty input, a header with no entries, or entries that were all skipped are reported
            // as INVALID_PLAYLIST.
            if (!seenHeader || channels.isEmpty()) {
                LiveCatalogResult.Failure(LiveCatalogError.INVALID_PLAYLIST)
            } else {
                LiveCatalogResult.Success(
                    LiveCatalog(categories.values.toList(), channels),
                    CatalogLoadSummary(categories.size, channels.size, skipped),
                )
            }
        }

        private fun addChannel(url: String) {
            // Only reached from consume while pending is set. Clearing it first means each #EXTINF
            // yields at most one channel, even if its URL is rejected.
            val info = pending!!
            pending = null
            val resolved = resolveUrl(playlistUrl, url)
            if (resolved == null || ConnectionProfileValidator.normalizeHttpUrl(resolved) == null) {
                // Unresolvable or invalid stream URL.
                skipped++
                return
            }
            // group-title wins over #EXTGRP, and a group literally named Uncategorized maps to the
            // shared uncategorized id.
            val groupName = info.group ?: groupOverride ?: "Uncategorized"
            groupOverride = null
            val categoryId = if (groupName == "Uncategorized") uncategorizedCategory.id
                else LiveCategoryId(stableM3uId("m3u-group", groupName))
            categories.putIfAbsent(categoryId, LiveCategory(categoryId, groupName))
            val name = info.name.ifBlank { info.attributes["tvg-name"].orEmpty() }.ifBlank { "Unnamed channel" }
            // The id comes from tvg-id, display name and resolved URL joined with '|'. Duplicate
            // entries are not removed from the list.
            val rawId = "${info.attributes["tvg-id"].orEmpty()}|$name|$resolved"
            channels += LiveChannel(
                id = LiveChannelId(stableM3uId("m3u-channel", rawId)),
                name = name,
                categoryId = categoryId,
                logoUrl = info.attributes["tvg-logo"],
                epgId = EpgChannelId.from(info.attributes["tvg-id"]),
                order = info.attributes["tvg-chno"]?.toIntOrNull(),
                catchUpAvailable = false,
                catchUpDurationHours = null,
                playback = LivePlaybackReference.M3uStreamReference.from(resolved),
            )
        }
    }

    /**
     * Index 7 is just past "#EXTM3U", so "#EXTM3U x-tvg-url=..." is accepted but "#EXTM3UX" is
     * not.
     */
    private fun isHeader(line: String): Boolean =
        line.startsWith("#EXTM3U", ignoreCase = true) &&
            (line.getOrNull(7) == null || line[7].isWhitespace())

    private data class ExtInf(val attributes: Map<String, String>, val group: String?, val name: String)

    private fun parseExtInf(line: String): ExtInf? {
        val text = line.substringAfter(':')
        // Attributes come from the part before the first unquoted comma, and the name from the
        // part after it. For example, #EXTINF:-1 tvg-name="A, B",News gives tvg-name "A, B" and
        // the name "News".
        val markerIndex = firstUnquotedComma(text).takeIf { it >= 0 } ?: return null
        val attrs = Regex("""([\w-]+)="([^"]*)"""").findAll(text.substring(0, markerIndex))
            .associate { it.groupValues[1] to it.groupValues[2] }
        return ExtInf(attrs, attrs["group-title"], text.substring(markerIndex + 1).trim())
    }

    /**
     * Quotes toggle with no escape handling, so an unbalanced quote hides every later comma and
     * the result is -1.
     */
    private fun firstUnquotedComma(text: String): Int {
        var quoted = false
        text.forEachIndexed { index, character ->
            when {
                character == '"' -> quoted = !quoted
                character == ',' && !quoted -> return index
            }
        }
        return -1
    }

    private fun resolveUrl(base: String, candidate: String): String? {
        if (candidate.startsWith("http://") || candidate.startsWith("https://")) return candidate
        // Any absolute URL is returned as it is; addChannel's normalizeHttpUrl check decides
        // whether its scheme is usable.
        if (candidate.contains("://")) return candidate
        val separator = base.indexOf("://")
        // Relative references need a base whose scheme is exactly "http" or "https"; the
        // comparison is case-sensitive.
        if (separator <= 0 || base.substring(0, separator) !in setOf("http", "https")) return null
        val scheme = base.substring(0, separator)
        val authorityEnd = base.indexOf('/', separator + 3).takeIf { it >= 0 } ?: base.length
        val authority = base.substring(separator + 3, authorityEnd)
        // A protocol-relative "//cdn/x" takes the base scheme, and a leading '/' replaces the
        // whole base path.
        if (candidate.startsWith("//")) return "$scheme:$candidate"
        if (candidate.startsWith('/')) return "$scheme://$authority$candidate"
        // A base without a path resolves relative to its authority.
        val directory = if (authorityEnd < base.length) base.substringBeforeLast('/') else "$scheme://$authority"
        return "$directory/$candidate"
    }
}

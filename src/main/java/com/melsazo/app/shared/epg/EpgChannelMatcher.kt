/*
 * Links live channels to EPG channels through each live channel's epgId. It tries an exact id
 * match first, then falls back to a trimmed, lowercased key. The EPG channels are indexed once
 * into two insertion-ordered maps. Each live channel is then looked up in order and counted in
 * exactly one of four counters, which become the match summary.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import java.util.Locale

class EpgChannelMatcher {
    fun match(
        liveChannels: Iterable<LiveChannel>,
        epgChannels: Iterable<EpgChannel>
    ): EpgChannelMatchResult {
        val epgById = linkedMapOf<String, EpgChannelId>()
        val epgByNormalizedKey = linkedMapOf<String, MutableSet<EpgChannelId>>()
        epgChannels.forEach { channel ->
            epgById.putIfAbsent(channel.id.value, channel.id)
            epgByNormalizedKey
                .getOrPut(channel.id.value.normalizedKey()) { linkedSetOf() }
                .add(channel.id)
        }

        val matches = linkedMapOf<LiveChannelId, EpgChannelId>()
        var exactMatches = 0
        var normalizedMatches = 0
        var unmatchedMissingKey = 0
        var ambiguousMatches = 0

        liveChannels.forEach { channel ->
            val epgId = channel.epgId
            // A null epgId and a normalized key with no candidates both count as unmatched.
            if (epgId == null) {
                unmatchedMissingKey += 1
                return@forEach
            }
            val exact = epgById[epgId.value]
            if (exact != null) {
                matches[channel.id] = exact
                exactMatches += 1
                return@forEach
            }

            // Example: epgId " BBC.uk " misses the exact index but normalizes to "bbc.uk". If only
            // "BBC.UK" has that key, the channel matches; if "BBC.UK" and "Bbc.Uk" both do, it is
            // ambiguous and gets no association.
            val normalizedCandidates = epgByNormalizedKey[epgId.value.normalizedKey()].orEmpty()
            when (normalizedCandidates.size) {
                0 -> unmatchedMissingKey += 1
                1 -> {
                    matches[channel.id] = normalizedCandidates.first()
                    normalizedMatches += 1
                }
                else -> ambiguousMatches += 1
            }
        }

        return EpgChannelMatchResult(
            associations = matches,
            summary = EpgMatchSummary(
                exactMatches = exactMatches,
                fallbackMatches = normalizedMatches,
                unmatched = unmatchedMissingKey,
                ambiguous = ambiguousMatches
            )
        )
    }

    /**
     * Locale.ROOT keeps the key the same whatever the device language is.
     */
    private fun String.normalizedKey(): String = trim().lowercase(Locale.ROOT)
}

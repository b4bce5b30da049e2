/*
 * Checks M3uLiveParser on playlist text whose relative stream paths resolve against a fixed list
 * URL. The first test feeds a mixed playlist and asserts names, categories, EPG ids, logo, order,
 * resolved URLs and the skipped count. The second asserts which inputs yield INVALID_PLAYLIST.
 */
package com.melsazo.app.shared.catalog

import com.melsazo.app.shared.catalog.live.LiveCatalogError
import com.melsazo.app.shared.catalog.live.LiveCatalogResult
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import com.melsazo.app.shared.catalog.live.M3uLiveParser
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uLiveParserTest {
    private fun parse(text: String) = M3uLiveParser().parse(text.lineSequence(), "http://localhost:8080/lists/tv.m3u")

    @Test
    fun entriesTakeAttributesGroupsAndResolvedUrls() {
        // The text opens with a blank line and a byte order mark before #EXTM3U, and the parse is
        // still expected to succeed. The #EXTGRP line supplies the group of the entry that follows
        // it.
        val result = parse(
            """
            |
            |${'\uFEFF'}#EXTM3U url-tvg="http://epg"
            |#EXTINF:-1 tvg-id="one.uk" tvg-name="One HD" tvg-logo="http://img/1.png" tvg-chno="5" group-title="News, World",One
            |http://cdn/one.ts
            |#EXTGRP:Sport
            |#EXTINF:-1,
            |streams/two.m3u8
            |#EXTINF:-1 tvg-id="three",Three
            |/abs/three.ts
            |#EXTINF:-1,Four
            |//cdn2/four.ts
            |#EXTINF:-1,No url
            |#EXTINF:-1,Bad
            |ftp://x/y
            """.trimMargin(),
        ) as LiveCatalogResult.Success
        val channels = result.catalog.channels
        // An #EXTINF with nothing after the comma gets the name "Unnamed channel".
        assertEquals(listOf("One", "Unnamed channel", "Three", "Four"), channels.map { it.name })
        // Uncategorized comes first. A comma inside a quoted group-title stays part of the name,
        // and "Three", with no group, lands in Uncategorized.
        assertEquals(listOf("Uncategorized", "News, World", "Sport"), result.catalog.categories.map { it.name })
        assertEquals(listOf("one.uk", null, "three", null), channels.map { it.epgId?.value })
        assertEquals(listOf("http://img/1.png", 5), listOf(channels[0].logoUrl, channels[0].order))
        assertEquals(result.catalog.categories[1].id, channels[0].categoryId)
        assertEquals(result.catalog.categories[0].id, channels[2].categoryId)
        // Standard URI resolution applies. "streams/two.m3u8" joins the list's directory,
        // "/abs/three.ts" the host root, and "//cdn2/four.ts" takes the list's http scheme.
        assertEquals(
            listOf("http://cdn/one.ts", "http://localhost:8080/lists/streams/two.m3u8", "http://localhost:8080/abs/three.ts", "http://cdn2/four.ts"),
            channels.map { (it.playback as LivePlaybackReference.M3uStreamReference).useUrl { url -> url } },
        )
        // Two entries are skipped: "No url", followed by another #EXTINF instead of a URL, and
        // "Bad", whose ftp URL is not accepted.
        assertEquals(2, result.summary.skippedEntries)
    }

    @Test
    fun playlistsNeedTheHeaderAndOneChannel() {
        val invalid = LiveCatalogResult.Failure(LiveCatalogError.INVALID_PLAYLIST)
        assertEquals(invalid, parse("#EXTINF:-1,One\nhttp://cdn/one.ts"))
        // "#EXTM3Ux" does not count as the header.
        assertEquals(invalid, parse("#EXTM3Ux\n#EXTINF:-1,One\nhttp://cdn/one.ts"))
        // A header with no channel entries also fails.
        assertEquals(invalid, parse("#EXTM3U\n"))
    }
}

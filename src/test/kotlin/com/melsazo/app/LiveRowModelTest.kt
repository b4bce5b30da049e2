/*
 * Unit tests for live list helpers. They cover splitting quality tags from a channel name, placing
 * the provider category header after the virtual categories, and rounding the minutes left in a
 * programme.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.live.favoritesCategory
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules the live list rows and category index rest on. */
class LiveRowModelTest {
    @Test
    fun qualityTagsLeaveTheNameRankedButNeverEmptyIt() {
        // The expected result drops the "UK:" prefix and the separator and upper-cases fhd. It
        // lists FHD before HDR, which is not their order in the text.
        assertEquals(ForgeLiveName("Sport", listOf("FHD", "HDR")), forgeLiveName("UK: Sport · HDR fhd"))
        assertEquals(ForgeLiveName("Arena", listOf("4K")), forgeLiveName("Arena (4K)"))
        // A name that is only a tag stays as the name, with no tags.
        assertEquals(ForgeLiveName("HD", emptyList()), forgeLiveName("HD"))
    }

    @Test
    fun providerHeaderSitsAfterTheLeadingVirtualCategories() {
        val news = LiveCategoryId("news")
        // The index equals the count of leading virtual categories (2 here). It is -1 when none
        // lead or when nothing follows them.
        assertEquals(2, forgeLiveProviderHeaderIndex(listOf(allChannelsCategory, favoritesCategory, news)))
        assertEquals(-1, forgeLiveProviderHeaderIndex(listOf(news, favoritesCategory)))
        assertEquals(-1, forgeLiveProviderHeaderIndex(listOf(allChannelsCategory)))
    }

    @Test
    fun minutesLeftRoundUpAndStopAtZero() {
        // 60,001 ms is just over a minute and rounds up to 2, exactly 60,000 gives 1, and a stop
        // already past gives 0.
        assertEquals(2, forgeLiveMinutesLeft(stopMillis = 60_001, nowMillis = 0))
        assertEquals(1, forgeLiveMinutesLeft(stopMillis = 60_000, nowMillis = 0))
        assertEquals(0, forgeLiveMinutesLeft(stopMillis = 0, nowMillis = 5_000))
    }
}

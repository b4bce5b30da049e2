/*
 * Unit tests for zap explorer helpers. They cover digit entry for channel numbers, which row gets
 * focus on open and after a refresh, what Back closes first, which categories the picker offers,
 * and which status a row shows. The fixtures are three rows a, b and c and a ZapState builder
 * whose unset roles stay null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapState
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.live.favoritesCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules the zap explorer and its number entry rest on. */
class LiveZapRulesTest {
    /**
     * Every row uses its id as its name and keeps the same null and false fields throughout.
     */
    private val rows = listOf("a", "b", "c").map { LiveChannelRow(LiveChannelId(it), it, null, false) }
    private fun id(value: String) = LiveChannelId(value)
    /**
     * ConnectionId.from returns a nullable, and !! makes a failed parse throw.
     */
    private fun zap(focused: String? = null, requested: String? = null, tuned: String? = null) =
        ZapState(ConnectionId.from("home")!!, focused = focused?.let(::id), requested = requested?.let(::id), tuned = tuned?.let(::id))

    @Test
    fun numberEntryTakesUpToFourDigitsWithoutALeadingZero() {
        // A leading zero is ignored: the entry stays empty and gives no command.
        var entry = ZapNumberEntry().type(0)
        assertEquals("", entry.digits)
        assertNull(entry.command())
        // Typing 1, 0, 2, 4, 9 drops the fifth digit at the four-digit cap, giving 1024. Erasing
        // one digit gives 102, and erasing a lone digit leaves the entry inactive.
        for (digit in listOf(1, 0, 2, 4, 9)) entry = entry.type(digit)
        assertEquals("1024", entry.digits)
        assertEquals(ZapCommand.Number(1024), entry.command())
        assertEquals(ZapCommand.Number(102), entry.erase().command())
        assertEquals(false, ZapNumberEntry("7").erase().isActive)
    }

    @Test
    fun explorerFocusStartsOnFocusedThenRequestedThenTunedRow() {
        // The order is focused, then requested, then tuned, each used only if its id is among the
        // rows, so "x" is skipped. With no zap state the first row is taken, and with no rows the
        // result is null.
        assertEquals(id("b"), zapExplorerInitialFocus(rows, zap(focused = "b", requested = "c", tuned = "a")))
        assertEquals(id("c"), zapExplorerInitialFocus(rows, zap(focused = "x", requested = "c", tuned = "a")))
        assertEquals(id("a"), zapExplorerInitialFocus(rows, zap(requested = "x", tuned = "a")))
        assertEquals(id("a"), zapExplorerInitialFocus(rows, null))
        assertNull(zapExplorerInitialFocus(emptyList(), zap(tuned = "a")))
    }

    @Test
    fun refreshKeepsFocusOnTheSameRowElseOnTheSameClampedIndex() {
        // A present id returns its own index. A missing id keeps the old index clamped to the last
        // row (7 becomes 2). An empty list gives -1.
        assertEquals(2, zapExplorerRestoreIndex(rows, id("c"), 0))
        assertEquals(1, zapExplorerRestoreIndex(rows, id("gone"), 1))
        assertEquals(2, zapExplorerRestoreIndex(rows, id("gone"), 7))
        assertEquals(-1, zapExplorerRestoreIndex(emptyList(), id("c"), 1))
    }

    @Test
    fun backClosesPickerThenNumberThenExplorer() {
        // Back first closes the picker, then cancels number entry, and only then closes the
        // explorer.
        assertEquals(ZapBackResult.ClosePicker, zapExplorerBack(picker = true, numberActive = true))
        assertEquals(ZapBackResult.CancelNumber, zapExplorerBack(picker = false, numberActive = true))
        assertEquals(ZapBackResult.Close, zapExplorerBack(picker = false, numberActive = false))
    }

    @Test
    fun categoryPickerOffersOnlyProviderCategoriesWithChannels() {
        val news = LiveCategoryRow(LiveCategoryId("news"), "News", 4)
        val empty = LiveCategoryRow(LiveCategoryId("empty"), "Empty", 0)
        val favorites = LiveCategoryRow(favoritesCategory, "Favorites", 3)
        // The favorites category and the zero-channel category are both left out.
        assertEquals(listOf(news), zapPickableCategories(listOf(favorites, news, empty)))
    }

    @Test
    fun rowShowsRequestBeforeGuideAndPreviousOnlyWhenNotTuned() {
        // A row that is requested but not yet tuned shows Requested even with guide data. Once
        // tuned it shows Guide, and with no role and no guide it shows only the name.
        val requested = zapRowRoles(id("b"), null, zap(requested = "b", tuned = "a"))
        assertEquals(ZapRowStatus.Requested, zapRowStatus(requested, hasGuide = true))
        assertEquals(ZapRowStatus.Guide, zapRowStatus(zapRowRoles(id("a"), null, zap(requested = "a", tuned = "a")), hasGuide = true))
        assertEquals(ZapRowStatus.Name, zapRowStatus(zapRowRoles(id("c"), null, null), hasGuide = false))
    }
}

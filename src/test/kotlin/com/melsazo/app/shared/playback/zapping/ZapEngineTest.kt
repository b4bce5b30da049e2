/*
 * Drives a ZapEngine through catalog snapshots, scopes and zap commands, and checks which channel
 * each command lands on or which outcome it reports. The engine's authorizer grants only while
 * allowed is true. A granted request counts as tuned only after tuned(token) confirms it, and the
 * zap helper does that at once. Each test loads a snapshot with updateCatalog before it submits
 * anything.
 */
package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ZapEngineTest {
    private val home = ConnectionId.from("home")!!
    private val news = LiveCategoryId("news")
    private val sport = LiveCategoryId("sport")
    /**
     * c3 and c4 share number 3, so Number(3) is ambiguous. c4 belongs to sport but also lists news
     * as an additional category.
     */
    private val channels = listOf(
        ZapChannel(LiveChannelId("c1"), 1, news),
        ZapChannel(LiveChannelId("c2"), 2, news),
        ZapChannel(LiveChannelId("c3"), 3, sport),
        ZapChannel(LiveChannelId("c4"), 3, sport, additionalCategoryIds = setOf("news")),
    )
    private var allowed = true
    /**
     * The authorizer refuses by returning null. When it grants, the check it returns reads allowed
     * again each time, so a request can lose authorization later.
     */
    private val engine = ZapEngine { _, _ -> if (allowed) ({ allowed }) else null }

    /** Submits [command]; a granted request is tuned and its channel returned, else the outcome. */
    private fun zap(command: ZapCommand): Any = runBlocking {
        when (val outcome = engine.submit(command)) {
            is ZapOutcome.Granted -> outcome.request.also { engine.tuned(it.token) }.channelId.value
            else -> outcome
        }
    }

    @Test
    fun stepsWrapLastChannelSwapsAndNumbersMustBeUnique() {
        engine.updateCatalog(ZapCatalogSnapshot(home, channels))
        assertEquals("c2", zap(ZapCommand.Number(2)))
        assertEquals(ZapOutcome.Unchanged, zap(ZapCommand.Number(2)))
        // From c2, Next goes to c3, then c4, then wraps to c1. Previous from c1 wraps back to c4.
        assertEquals("c3", zap(ZapCommand.Step(ZapDirection.Next)))
        assertEquals("c4", zap(ZapCommand.Step(ZapDirection.Next)))
        assertEquals("c1", zap(ZapCommand.Step(ZapDirection.Next)))
        assertEquals("c4", zap(ZapCommand.Step(ZapDirection.Previous)))
        // Last returns to the channel tuned before the current one, so two Last commands swap c1
        // and c4.
        assertEquals("c1", zap(ZapCommand.Last))
        assertEquals("c4", zap(ZapCommand.Last))
        assertEquals(ZapOutcome.AmbiguousNumber, zap(ZapCommand.Number(3)))
        assertEquals(ZapOutcome.UnknownChannel, zap(ZapCommand.Number(9)))

        // A category scope steps through its own channels, counting additional categories.
        engine.setScope(ZapScope.Category(news))
        // In news the order is c1, c2, c4, and from c4 Next wraps to c1.
        assertEquals("c1", zap(ZapCommand.Step(ZapDirection.Next)))
        assertEquals("c2", zap(ZapCommand.Step(ZapDirection.Next)))

        // Hidden categories leave All; a refused channel is not tuned.
        engine.setScope(ZapScope.All)
        engine.updateCatalog(ZapCatalogSnapshot(home, channels, hiddenCategoryIds = setOf(sport), revision = 1))
        // From c2, Next skips both c3 and c4 and wraps to c1, so c4 is hidden with sport despite
        // its extra news category.
        assertEquals("c1", zap(ZapCommand.Step(ZapDirection.Next)))
        allowed = false
        assertEquals(ZapOutcome.Denied, zap(ZapCommand.Step(ZapDirection.Next)))
        assertEquals(LiveChannelId("c1"), engine.state?.tuned)
    }

    @Test
    fun aRequestStaysAuthorizedOnlyWhileAllowedAndNewest() = runBlocking {
        engine.updateCatalog(ZapCatalogSnapshot(home, channels))
        val first = (engine.submit(ZapCommand.Number(1)) as ZapOutcome.Granted).request
        allowed = false
        // The request is not re-submitted, yet isAuthorized follows allowed back and forth.
        assertEquals(false, first.isAuthorized)
        allowed = true
        assertEquals(true, first.isAuthorized)
        val second = (engine.submit(ZapCommand.Number(2)) as ZapOutcome.Granted).request
        assertEquals(false, first.isAuthorized)
        // The first request's token is refused once a newer request exists, and only the newest
        // request tunes.
        assertEquals(false, engine.tuned(first.token))
        assertEquals(true, engine.tuned(second.token))
        assertEquals(LiveChannelId("c2"), engine.state?.tuned)
    }
}

/*
 * Walks AndroidParentalControl through one session: enabling with a PIN, lockout after wrong PINs,
 * recovery codes, category locks and per-connection state. trackSelection wraps an in-memory
 * selector so the control can see which connection is selected. The order of select calls matters,
 * because only the selected connection gets a real decision. Each step relies on the state that
 * the step before it left.
 */
package com.melsazo.app.shared.parental

import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidParentalControl
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    /**
     * Keeps the selected id in memory. markUsed records nothing.
     */
    private class MemorySelector : LastUsedConnectionSelector {
        var selected: ConnectionId? = null
        override suspend fun select(id: ConnectionId?) { selected = id }
        override suspend fun lastSelectedConnectionId() = selected
        override suspend fun markUsed(id: ConnectionId, usedAt: ConnectionTimestamp) = Unit
    }

    private val home = ConnectionId.from("home")!!
    private val kids = ConnectionId.from("kids")!!
    private val drama = CategoryEntry("drama", "Drama")
    /**
     * Content in the Movies catalog with id m1 and a single category.
     */
    private fun movie(category: String) = ParentalTarget.Content(CategoryCatalog.Movies, "m1", setOf(category))

    @Test
    fun pinLockoutRecoveryAndLocksPerConnection() = runBlocking {
        val control = AndroidParentalControl.newSession(ApplicationProvider.getApplicationContext())
        // Selections must go through the returned selector for the control to see them.
        val selector = control.trackSelection(MemorySelector())
        selector.select(home)

        // A five-digit PIN is refused as invalid input, and a six-digit one is accepted.
        assertEquals(ParentalResult.InvalidInput, control.enable(home, "12345"))
        val issued = control.enable(home, "123456") as ParentalResult.RecoveryCodeIssued
        // useCode passes the code to the block. Returning it keeps a copy for later steps.
        val recovery = issued.useCode { it }
        // Five groups of four uppercase letters or digits, joined by hyphens.
        assertTrue(recovery.matches(Regex("([0-9A-Z]{4}-){4}[0-9A-Z]{4}")))
        assertEquals(ParentalStatus.Enabled, control.settings(home).status)

        // Four wrong PINs are free, the fifth starts a lockout that refuses even the right PIN.
        repeat(5) { assertEquals(ParentalResult.InvalidCredential, control.unlock(home, "000000")) }
        // The right PIN is refused during the lockout.
        assertTrue(control.unlock(home, "123456") is ParentalResult.Throttled)

        // The recovery code sets a new PIN and issues a new code; the old code is spent.
        assertTrue(control.recover(home, recovery.lowercase(), "654321") is ParentalResult.RecoveryCodeIssued)
        // The first recover call passed the code in lowercase and was accepted. The now spent code
        // fails with the same result as a wrong credential.
        assertEquals(ParentalResult.InvalidCredential, control.recover(home, recovery, "111111"))
        // Only the PIN set by recovery unlocks.
        assertEquals(ParentalResult.Success, control.unlock(home, "654321"))
        assertTrue(control.settings(home).isUnlocked)

        // Locking a category needs the PIN, drops the unlock, and asks for the PIN for its content.
        val movies = CategoryScope(home, CategoryCatalog.Movies)
        // The replaced PIN is refused and the current one is accepted.
        assertEquals(ParentalResult.InvalidCredential, control.setCategoryLocks(movies, listOf(drama), true, "123456"))
        assertEquals(ParentalResult.Success, control.setCategoryLocks(movies, listOf(drama), true, "654321"))
        // Locks are keyed by catalog and hold category ids.
        assertEquals(mapOf(CategoryCatalog.Movies to setOf("drama")), control.settings(home).lockedCategories)
        assertEquals(ParentalDecision.RequiresPin, control.authorize(home, movie("drama")))
        // Content outside the locked category is allowed without a PIN.
        assertEquals(ParentalDecision.Allowed, control.authorize(home, movie("comedy")))

        // Another connection keeps its own state, and only the selected connection is answered.
        assertEquals(ParentalDecision.SecurityUnavailable, control.authorize(kids, movie("drama")))
        // Once kids is selected it reports itself unconfigured, so its drama movie is allowed.
        selector.select(kids)
        assertEquals(ParentalStatus.Unconfigured, control.settings(kids).status)
        assertEquals(ParentalDecision.Allowed, control.authorize(kids, movie("drama")))
        // Selecting home again shows that its locks were kept.
        selector.select(home)
        assertEquals(ParentalDecision.RequiresPin, control.authorize(home, movie("drama")))
    }
}

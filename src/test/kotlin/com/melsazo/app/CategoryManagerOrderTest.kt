/*
 * Checks category ordering as pure data first, then through the stored path. The first test builds
 * row labels from CategoryPreferences and drives a move session step by step, checking its preview
 * and recorded steps. The second test replays a session's steps through a gateway backed by an
 * in-memory store. The expectation is that the stored order equals the session preview, and that a
 * reset returns the provider order while leaving pins alone.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryCustomization
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryPreferencesStore
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The category manager's ordering: sections, moves inside a group, saving the moves, reset. */
class CategoryManagerOrderTest {
    /**
     * The `!!` makes the test fail at construction if ConnectionId.from rejects "home". Only the
     * gateway test uses this scope.
     */
    private val scope = CategoryScope(ConnectionId.from("home")!!, CategoryCatalog.Live)
    /**
     * Index 0 is the virtual "all" entry, and indexes 1 to 4 are a to d. Ids are the lowercased
     * names, so entries[1] is "a" and entries[4] is "d".
     */
    private val entries = listOf(CategoryEntry("all", "All", isVirtual = true)) +
        listOf("A", "B", "C", "D").map { CategoryEntry(it.lowercase(), it) }
    private val pinnedD = CategoryPreferences(mapOf("d" to CategoryCustomization(pinned = true)))

    /** Section initial, position inside the section, name. */
    private fun rows(preferences: CategoryPreferences) =
        forgeCategoryRows(preferences, entries).map { "${it.section.name.first()}${it.position} ${it.name}" }

    /**
     * Keeps one string for every scope. observe ignores its argument and hands out the same flow,
     * and clearConnection empties it whatever the id.
     */
    private class MemoryStore : CategoryPreferencesStore {
        val stored = MutableStateFlow<String?>(null)
        override fun observe(scope: CategoryScope) = stored
        override suspend fun update(scope: CategoryScope, transform: (String?) -> String?) {
            stored.value = transform(stored.value)
        }
        override suspend fun clearConnection(connectionId: ConnectionId) {
            stored.value = null
        }
    }

    @Test
    fun movesStayInTheirGroupAndAnOppositeStepCancels() {
        // All and pinned D both show position 1 in the P section. A, B and C fill the V section
        // from 1.
        assertEquals(listOf("P1 All", "P1 D", "V1 A", "V2 B", "V3 C"), rows(pinnedD))
        // The `!!` asserts that an unpinned, visible category can start a session.
        val session = forgeStartCategoryMove(pinnedD, entries, "a")!!
        // A at the top of the unpinned group cannot go up; the session does not grow.
        assertSame(session, session.step(CategoryMove.Up))
        // Down swaps A with B inside the V section; D stays pinned above them.
        val down = session.step(CategoryMove.Down)
        assertEquals(listOf("P1 All", "P1 D", "V1 B", "V2 A", "V3 C"), rows(down.preview))
        // An Up right after a Down cancels it rather than adding a second step.
        val back = down.step(CategoryMove.Up)
        assertEquals(emptyList<CategoryMove>(), back.steps)
        // assertSame shows the cancelled session returns the very preferences it started from, not
        // an equal copy.
        assertSame(pinnedD, back.preview)
        // Virtual and hidden categories cannot be moved.
        assertNull(forgeStartCategoryMove(pinnedD, entries, "all"))
        // Adds a hidden C and keeps D pinned.
        val hiddenC = pinnedD.copy(customizations = pinnedD.customizations + ("c" to CategoryCustomization(hidden = true)))
        assertNull(forgeStartCategoryMove(hiddenC, entries, "c"))
        // Hiding C moves it to the H section at position 1, and A and B keep V1 and V2.
        assertEquals(listOf("P1 All", "P1 D", "V1 A", "V2 B", "H1 C"), rows(hiddenC))
    }

    @Test
    fun savedStepsGiveThePreviewAndResetGivesTheProviderOrder() = runBlocking {
        val gateway = forgeCategoryPreferencesGateway(CategoryPreferencesRepository(MemoryStore()))
        // Pins D (entries[4]) in the store before the session reads the preferences back.
        gateway.setPinned(scope, entries[4], true)
        // Two Downs take A past B and C: A,B,C becomes B,C,A.
        val session = forgeStartCategoryMove(gateway.observe(scope).first(), entries, "a")!!
            .step(CategoryMove.Down)
            .step(CategoryMove.Down)
        // Saving replays the recorded steps, as the manager does on OK.
        session.steps.forEach { gateway.move(scope, session.management, entries[1], it) }
        assertEquals(listOf("P1 All", "P1 D", "V1 B", "V2 C", "V3 A"), rows(gateway.observe(scope).first()))
        assertEquals(rows(session.preview), rows(gateway.observe(scope).first()))
        // The reset restores A,B,C, but D is still pinned and stays in the P section.
        gateway.resetOrder(scope)
        assertEquals(listOf("P1 All", "P1 D", "V1 A", "V2 B", "V3 C"), rows(gateway.observe(scope).first()))
    }
}

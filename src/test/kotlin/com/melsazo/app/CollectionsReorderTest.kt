package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Moving a collection or an item in a grid with the D-pad, and saving a move made in a filter. */
@RunWith(RobolectricTestRunner::class)
class CollectionsReorderTest {
    private fun key(code: Int, action: Int = AndroidKeyEvent.ACTION_DOWN) = KeyEvent(AndroidKeyEvent(action, code))

    @Test
    fun gridKeysStepTheMovedKeyByRowsAndPlacesWithinTheGrid() {
        val columns = 3
        assertEquals(-3, key(AndroidKeyEvent.KEYCODE_DPAD_UP).forgeGridDelta(columns))
        assertEquals(-1, key(AndroidKeyEvent.KEYCODE_DPAD_LEFT).forgeGridDelta(columns))
        // Only key-down moves; OK is taken on release.
        assertNull(key(AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.ACTION_UP).forgeGridDelta(columns))
        assertNull(key(AndroidKeyEvent.KEYCODE_DPAD_CENTER).forgeGridDelta(columns))
        assertTrue(key(AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.ACTION_UP).forgeIsCenterUp())
        assertFalse(key(AndroidKeyEvent.KEYCODE_DPAD_CENTER).forgeIsCenterUp())

        assertNull(forgeStartReorder(listOf("a"), "a"))
        val start = forgeStartReorder(listOf("a", "b", "c", "d", "e", "f", "g"), "b")!!
        val down = start.step(key(AndroidKeyEvent.KEYCODE_DPAD_DOWN).forgeGridDelta(columns)!!)
        assertEquals(listOf("a", "c", "d", "e", "b", "f", "g"), down.preview)
        // A step past the end stops at the last place, and a further step changes nothing.
        val last = down.step(columns)
        assertEquals(listOf("a", "c", "d", "e", "f", "g", "b"), last.preview)
        assertEquals(6, last.position)
        assertSame(last, last.step(key(AndroidKeyEvent.KEYCODE_DPAD_RIGHT).forgeGridDelta(columns)!!))
        assertTrue(last.changed)
        assertFalse(down.step(-columns).changed)
    }

    @Test
    fun aMoveInsideAFilterKeepsTheHiddenItemsInTheirPlaces() {
        val full = listOf("m1", "l1", "m2", "l2", "m3")
        assertEquals(listOf("m3", "l1", "m1", "l2", "m2"), forgeMergeSubsetOrder(full, listOf("m3", "m1", "m2")))
    }
}

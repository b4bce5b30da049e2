/*
 * Checks two pure functions of the TV search field. resolveTvSearchKey maps a key and its phase in
 * a given mode to Consume, Activate, ExitEditing or Ignore. reduceTvSearch steps a TvSearchState
 * through Browse, EditingPending and EditingActive for each intent, and returns a
 * TvSearchTransition that says whether the event was consumed and which focus move is asked for.
 */
package com.melsazo.app

import com.melsazo.app.TvSearchMode.Browse
import com.melsazo.app.TvSearchMode.EditingActive
import com.melsazo.app.TvSearchMode.EditingPending
import org.junit.Assert.assertEquals
import org.junit.Test

/** The edit-mode machine of the TV search and form fields. */
class ForgeTvSearchFieldTest {
    @Test
    fun centerReleaseEditsAndBackReleaseReturnsFocusToTheField() {
        // In Browse the Center key is consumed on Down and acts only on its release.
        assertEquals(TvSearchKeyResult.Consume, resolveTvSearchKey(Browse, TvSearchKey.Activate, TvSearchKeyPhase.Down))
        assertEquals(TvSearchKeyResult.Activate, resolveTvSearchKey(Browse, TvSearchKey.Activate, TvSearchKeyPhase.Up))
        // Back is ignored in Browse but its release exits from EditingActive, where a Center
        // release is ignored.
        assertEquals(TvSearchKeyResult.Ignore, resolveTvSearchKey(Browse, TvSearchKey.Back, TvSearchKeyPhase.Up))
        assertEquals(TvSearchKeyResult.ExitEditing, resolveTvSearchKey(EditingActive, TvSearchKey.Back, TvSearchKeyPhase.Up))
        assertEquals(TvSearchKeyResult.Ignore, resolveTvSearchKey(EditingActive, TvSearchKey.Activate, TvSearchKeyPhase.Up))

        // Activation only reaches EditingPending and asks for editor focus; EditingActive comes
        // with the EditorFocused intent.
        val activated = reduceTvSearch(initialTvSearchState("movies"), TvSearchIntent.Activate)
        assertEquals(TvSearchTransition(TvSearchState("movies", EditingPending), consumed = true, requestEditorFocus = true), activated)
        // A second activation during the focus handshake passes on and requests nothing.
        assertEquals(TvSearchTransition(activated.state, consumed = false), reduceTvSearch(activated.state, TvSearchIntent.Activate))
        val editing = reduceTvSearch(activated.state, TvSearchIntent.EditorFocused).state
        assertEquals(EditingActive, editing.mode)
        // Each way out of editing lands in Browse with the text kept, and restoreWrapperFocus
        // carries that text.
        val exit = TvSearchTransition(TvSearchState("movies", Browse), consumed = true, restoreWrapperFocus = "movies")
        assertEquals(exit, reduceTvSearch(editing, TvSearchIntent.Back))
        assertEquals(exit, reduceTvSearch(editing, TvSearchIntent.ImeDismissed))
        // A failed focus request during the handshake exits just as Back does from EditingActive.
        assertEquals(exit, reduceTvSearch(activated.state, TvSearchIntent.FocusRequestFailed))
        // In Browse a late focus loss or Back changes nothing and lets Back reach the screen.
        assertEquals(TvSearchTransition(exit.state, consumed = false), reduceTvSearch(exit.state, TvSearchIntent.Back))
    }
}

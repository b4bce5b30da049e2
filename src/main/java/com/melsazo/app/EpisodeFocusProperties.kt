package com.melsazo.app

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Only left leaves the episode eye button; it goes back to the episode row.
private class EpisodeFocusProperties(
    private val episodeFocus: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.left = episodeFocus
        // Cancel, unlike leaving a direction unset, blocks the move rather than letting default
        // focus search pick a target.
        properties.up = FocusRequester.Cancel
        properties.down = FocusRequester.Cancel
        properties.right = FocusRequester.Cancel
    }
}

/*
 * Focus properties for a search field that wire the up and down moves between the two search
 * fields and the channel list.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class SearchFocusLinks(
    private val visibleChannels: List<LiveChannelRow>,
    private val channelSearchFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val lastSearch: MutableState<LiveTvSearchTarget>,
    private val categorySearchFocus: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // lastSearch.value is read each time these properties are evaluated, so up follows
        // whichever search field was last used.
        focusProperties.up = searchFocusRequester(categorySearchFocus, channelSearchFocus, lastSearch.value)
        // With no channels to move to, down goes to the channel search field instead.
        focusProperties.down = if (visibleChannels.isEmpty()) channelSearchFocus else channelFocus
    }
}

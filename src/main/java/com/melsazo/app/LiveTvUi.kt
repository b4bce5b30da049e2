package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

/**
 * A center press on the channel already being previewed opens fullscreen. A press on any other
 * channel only selects that channel for preview, so opening an unpreviewed channel takes two
 * presses.
 */
fun liveTvChannelCenterAction(
    selectedChannelId: LiveChannelId?,
    pressedChannelId: LiveChannelId,
): LiveTvChannelCenterAction =
    if (selectedChannelId == pressedChannelId) {
        LiveTvChannelCenterAction.OpenFullscreen
    } else {
        LiveTvChannelCenterAction.SelectPreview(pressedChannelId)
    }

/**
 * The favorite label offers the opposite of the channel's current state. Removal from recents is
 * enabled only for recently watched channels.
 */
fun liveChannelContextActions(channel: LiveChannelRow): LiveChannelContextActions =
    LiveChannelContextActions(
        favoriteLabelRes = if (channel.isFavorite) R.string.cin_details_remove_favorite else R.string.cin_details_add_favorite,
        showRemoveRecentlyWatched = channel.isRecentlyWatched,
    )

/**
 * Returns null for any node and direction pair not listed. Moves are not always reversible: Guide
 * Down reaches ChannelSearch, but ChannelSearch Up goes to Back.
 */
fun liveTvFocusDestination(
    from: LiveTvFocusNode,
    direction: LiveTvFocusDirection,
    lastSearch: LiveTvSearchTarget? = null,
    refreshGuideEnabled: Boolean = true,
): LiveTvFocusNode? =
    when (from to direction) {
        LiveTvFocusNode.Back to LiveTvFocusDirection.Right -> LiveTvFocusNode.Guide
        LiveTvFocusNode.Back to LiveTvFocusDirection.Down -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Left -> LiveTvFocusNode.Back
        // With refresh disabled, this returns null instead of RefreshGuide.
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Right -> if (refreshGuideEnabled) LiveTvFocusNode.RefreshGuide else null
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Down -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.RefreshGuide to LiveTvFocusDirection.Left -> LiveTvFocusNode.Guide
        LiveTvFocusNode.RefreshGuide to LiveTvFocusDirection.Down -> LiveTvFocusNode.CategorySearch
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Up -> LiveTvFocusNode.Back
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Right -> LiveTvFocusNode.CategorySearch
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Down -> LiveTvFocusNode.Categories
        // With refresh disabled, Up falls back to Guide.
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Up -> if (refreshGuideEnabled) LiveTvFocusNode.RefreshGuide else LiveTvFocusNode.Guide
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Left -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Down -> LiveTvFocusNode.Categories
        // Going up from the categories returns to the search field used last.
        LiveTvFocusNode.Categories to LiveTvFocusDirection.Up -> when (lastSearch) {
            LiveTvSearchTarget.Categories -> LiveTvFocusNode.CategorySearch
            // If no search was used yet (null), Up goes to the channel search.
            LiveTvSearchTarget.Channels, null -> LiveTvFocusNode.ChannelSearch
        }
        LiveTvFocusNode.Categories to LiveTvFocusDirection.Down -> LiveTvFocusNode.Channels
        LiveTvFocusNode.Channels to LiveTvFocusDirection.Up -> LiveTvFocusNode.Categories
        else -> null
    }

// Picks the first of the given ids that is present in the list, else the first channel.
fun liveTvPreferredChannelId(
    returnFocusChannelId: LiveChannelId?,
    rememberedChannelId: LiveChannelId?,
    channels: List<LiveChannelRow>,
): LiveChannelId? = sequenceOf(returnFocusChannelId, rememberedChannelId)
    .filterNotNull()
    .firstOrNull { candidate -> channels.any { channel -> channel.id == candidate } }
    ?: channels.firstOrNull()?.id

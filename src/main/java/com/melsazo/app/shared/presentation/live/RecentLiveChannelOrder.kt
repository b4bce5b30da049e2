package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.preferences.live.RecentLiveChannel

/** Orders recently watched channels newest first; equal start times by channel id. */
internal class RecentLiveChannelOrder : Comparator<RecentLiveChannel> {
    override fun compare(left: RecentLiveChannel, right: RecentLiveChannel): Int =
        right.startedAt.epochMilliseconds.compareTo(left.startedAt.epochMilliseconds)
            .takeIf { it != 0 } ?: left.channelId.value.compareTo(right.channelId.value)
}

/*
 * Seven named focus targets, from Back through the category and channel lists.
 */
package com.melsazo.app

enum class LiveTvFocusNode {
    Back,
    Guide,
    RefreshGuide,
    ChannelSearch,
    CategorySearch,
    Categories,
    Channels,
}

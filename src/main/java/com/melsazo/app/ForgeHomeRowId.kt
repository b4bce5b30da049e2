/*
 * Enumerates two home row identifiers: continue watching and recent channels.
 */
package com.melsazo.app

internal enum class ForgeHomeRowId {
    ContinueWatching,
    RecentChannels,
}

/*
 * Two plain constants, Channels and Categories, with no data or methods attached.
 */
package com.melsazo.app

enum class LiveTvSearchTarget {
    Channels,
    Categories,
}

/*
 * Lists the eight navigation keys the context menu tells apart, ending with Other.
 */
package com.melsazo.app

internal enum class TvContextMenuNavigationKey {
    Up,
    Down,
    Left,
    Right,
    Center,
    PlayPause,
    Back,
    Other,
}

/*
 * Twelve named keys, covering directions, channel stepping and playback controls.
 */
package com.melsazo.app

enum class CinematicKey {
    Ok, Left, Right, Up, Down, ChannelUp, ChannelDown, Back, PlayPause, Rewind, FastForward, Other
}

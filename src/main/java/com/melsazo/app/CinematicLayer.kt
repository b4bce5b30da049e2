/*
 * A module-internal enum of five layers, in ordinal order from Video to UpNext.
 */
package com.melsazo.app

internal enum class CinematicLayer {
    Video,
    Controls,
    Panel,
    StatusCard,
    UpNext,
}

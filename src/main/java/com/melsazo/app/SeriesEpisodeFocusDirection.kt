/*
 * Names four directions, left, right, up and down, for moving episode focus.
 */
package com.melsazo.app

enum class SeriesEpisodeFocusDirection {
    Left,
    Right,
    Up,
    Down,
}

/*
 * Four focus movement directions: Up, Down, Left and Right.
 */
package com.melsazo.app

enum class LiveTvFocusDirection {
    Up,
    Down,
    Left,
    Right,
}

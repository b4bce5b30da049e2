/*
 * Two vertical directions, Up and Down, as a closed set.
 */
package com.melsazo.app

enum class HomeVerticalDirection {
    Up,
    Down,
}

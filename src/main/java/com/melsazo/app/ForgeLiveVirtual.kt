/*
 * Enumerates the three virtual live groups: all, favorites and recent.
 */
package com.melsazo.app

enum class ForgeLiveVirtual {
    All,
    Favorites,
    Recent
}

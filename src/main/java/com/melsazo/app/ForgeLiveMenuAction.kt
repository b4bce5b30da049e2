/*
 * Enumerates the four actions a live channel menu can offer.
 */
package com.melsazo.app

enum class ForgeLiveMenuAction {
    Watch,
    Fullscreen,
    ToggleFavorite,
    RemoveRecent
}

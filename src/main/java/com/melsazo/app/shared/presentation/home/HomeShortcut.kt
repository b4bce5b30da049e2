/*
 * Enumerates the three shortcut kinds for the home screen.
 */
package com.melsazo.app.shared.presentation.home

enum class HomeShortcut {
    LiveTv,
    Movies,
    Series,
}

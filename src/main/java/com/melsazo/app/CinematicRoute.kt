/*
 * Closed set of routing outcomes. Because the interface is sealed, a when over it can be
 * exhaustive. Only ShowControlsAt, Seek and Zap carry data; the rest are data objects with
 * built-in equality and a readable toString.
 */
package com.melsazo.app

internal sealed interface CinematicRoute {
    data object Local : CinematicRoute
    data object Consumed : CinematicRoute
    data object ShowControls : CinematicRoute
    data class ShowControlsAt(val action: CinematicAction) : CinematicRoute
    data object HideControls : CinematicRoute
    data object FocusDock : CinematicRoute
    data object FocusBack : CinematicRoute
    data object TogglePlayback : CinematicRoute
    data object ClosePanel : CinematicRoute
    data object DismissUpNext : CinematicRoute
    data object OpenSignalRail : CinematicRoute
    data class Seek(val forward: Boolean) : CinematicRoute
    data class Zap(val up: Boolean) : CinematicRoute
    data object Exit : CinematicRoute
}

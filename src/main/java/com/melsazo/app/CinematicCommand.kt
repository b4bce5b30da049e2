/*
 * Closed set of playback-screen commands: plain commands are singleton data objects, and the rest
 * are data classes carrying a direction flag or a chosen option, so a `when` over a command can
 * cover every case.
 */
package com.melsazo.app

sealed interface CinematicCommand {
    data object Exit : CinematicCommand

    data object Favorite : CinematicCommand

    data object NextEpisode : CinematicCommand

    data object OpenGuide : CinematicCommand

    data object OpenSignalRail : CinematicCommand

    data object PreviousChannel : CinematicCommand

    data object PreviousEpisode : CinematicCommand

    data object Retry : CinematicCommand

    data class Seek(val forward: Boolean) : CinematicCommand

    /**
     * Names the option picked by its id within a given panel.
     */
    data class Select(
        val panel: CinematicPanel,
        val optionId: String,
    ) : CinematicCommand

    data object TogglePlayback : CinematicCommand

    data class Zap(val up: Boolean) : CinematicCommand
}

/*
 * A closed set of events, so a `when` over it can be exhaustive: presses, panel choices, keys and
 * two elapsed timers.
 */
package com.melsazo.app

sealed interface CinematicEvent {
    data class Press(val action: CinematicAction) : CinematicEvent
    data class Choose(val panel: CinematicPanel, val optionId: String) : CinematicEvent
    data class Key(val key: CinematicKey) : CinematicEvent
    data object AutoHideElapsed : CinematicEvent
    data object NoticeElapsed : CinematicEvent
}

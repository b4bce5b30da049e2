/*
 * Immutable overlay state whose defaults hide controls, use a default panel stack, and leave
 * focus, notice and panel focus null.
 */
package com.melsazo.app

data class CinematicOverlayUi(
    val controlsVisible: Boolean = false,
    val panels: CinematicPanelStack = CinematicPanelStack(),
    val focusTarget: CinematicAction? = null,
    val notice: CinematicNotice? = null,
    val upNextDismissed: Boolean = false,
    val panelFocus: String? = null,
)

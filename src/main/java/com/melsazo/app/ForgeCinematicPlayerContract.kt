/*
 * Turns player state plus overlay UI state into the visible layer, and reduces each event into a
 * new overlay state with at most one command for the player. Key events go through cinematicLayer
 * first, so the same key can mean different things depending on the layer on top. Press and Choose
 * events act on dock capabilities and the panel stack. The panel stack's open and back results
 * feed focus restoration, and closePanel is shared by the back route and the style panel's back
 * option.
 */
package com.melsazo.app

/** Precedence: panels over status cards, status cards over controls, controls over up-next. */
internal fun cinematicLayer(state: CinematicPlayerState, ui: CinematicOverlayUi): CinematicLayer = when {
    ui.panels.isOpen -> CinematicLayer.Panel
    // An Ended status card gives way while an undismissed up-next is available. In that case the
    // layer falls through to Controls if they are visible, otherwise to UpNext.
    cinematicStatusSurface(state) == CinematicStatusSurface.Card &&
        (state.status != CinematicPlaybackStatus.Ended || !cinematicShowUpNext(state) || ui.upNextDismissed) ->
        CinematicLayer.StatusCard
    ui.controlsVisible -> CinematicLayer.Controls
    cinematicShowUpNext(state) && !ui.upNextDismissed -> CinematicLayer.UpNext
    else -> CinematicLayer.Video
}

/**
 * Pure reducer: it never mutates its inputs and returns the next overlay state plus an optional
 * command for the caller to run.
 */
internal fun cinematicReduce(
    state: CinematicPlayerState,
    ui: CinematicOverlayUi,
    event: CinematicEvent
): CinematicReduction = when (event) {
    is CinematicEvent.Press -> press(state, ui, event.action)
    is CinematicEvent.Key -> when (val route = cinematicRouteKey(state.kind, cinematicLayer(state, ui), event.key)) {
        CinematicRoute.ShowControls -> CinematicReduction(
            ui.copy(
                controlsVisible = true,
                focusTarget = cinematicInitialFocus(cinematicDockKeys(state), state.kind)
            )
        )
        is CinematicRoute.ShowControlsAt -> {
            val keys = cinematicDockKeys(state)
            // The requested action gets focus only if the dock has a key for it that is not
            // Unavailable. Otherwise focus falls back to the dock's initial focus, as with a plain
            // ShowControls.
            val visible = keys.any {
                it.action == route.action && it.capability.availability != CinematicAvailability.Unavailable
            }
            CinematicReduction(
                ui.copy(
                    controlsVisible = true,
                    focusTarget = if (visible) route.action else cinematicInitialFocus(keys, state.kind)
                )
            )
        }
        CinematicRoute.HideControls -> CinematicReduction(ui.copy(controlsVisible = false, focusTarget = null))
        CinematicRoute.DismissUpNext -> CinematicReduction(ui.copy(upNextDismissed = true))
        // The rail replaces the controls, so they are hidden while the command asks the player to
        // open it.
        CinematicRoute.OpenSignalRail -> CinematicReduction(
            ui.copy(controlsVisible = false),
            CinematicCommand.OpenSignalRail
        )
        is CinematicRoute.Zap -> CinematicReduction(ui, CinematicCommand.Zap(route.up))
        is CinematicRoute.Seek -> CinematicReduction(
            ui.copy(controlsVisible = true, focusTarget = ui.focusTarget ?: CinematicAction.PlayPause),
            CinematicCommand.Seek(route.forward).takeIf { seekAvailable(state, route.forward) }
        )
        CinematicRoute.TogglePlayback -> {
            // Only an Available capability allows toggling. A missing or otherwise-available
            // PlayPause leaves the UI unchanged with no command.
            val allowed = state.capabilities[CinematicAction.PlayPause]?.availability == CinematicAvailability.Available
            CinematicReduction(ui, if (allowed) CinematicCommand.TogglePlayback else null)
        }
        CinematicRoute.ClosePanel -> closePanel(ui)
        // Any Back capability, whatever its availability, is enough to take focus.
        CinematicRoute.FocusBack -> CinematicReduction(
            if (state.capabilities[CinematicAction.Back] == null) ui
            else ui.copy(focusTarget = CinematicAction.Back)
        )
        CinematicRoute.FocusDock -> CinematicReduction(
            if (ui.focusTarget == CinematicAction.Back) {
                ui.copy(focusTarget = cinematicInitialFocus(cinematicDockKeys(state), state.kind))
            } else {
                ui
            }
        )
        CinematicRoute.Exit -> CinematicReduction(ui, CinematicCommand.Exit)
        // Keys handled inside the layer, or swallowed, leave the state untouched.
        CinematicRoute.Local, CinematicRoute.Consumed -> CinematicReduction(ui)
    }
    is CinematicEvent.Choose -> {
        // In the style panel, an option with its own value panel opens that panel
        // instead of dispatching a selection.
        val drill = if (event.panel == CinematicPanel.SubtitleStyle) cinematicStyleValuePanel(event.optionId) else null
        if (drill != null) {
            CinematicReduction(
                ui.copy(panels = ui.panels.open(drill, CinematicAction.SubtitleStyle), panelFocus = event.optionId)
            )
        } else if (event.panel == CinematicPanel.SubtitleStyle && event.optionId == "back") {
            closePanel(ui)
        } else {
            // Audio and subtitle choices pop their panel and restore the focus that back()
            // returns. Choices in other panels keep the stack open and the current focus.
            val (panels, focus) = if (event.panel == CinematicPanel.Audio || event.panel == CinematicPanel.Subtitles) {
                ui.panels.back()
            } else {
                ui.panels to null
            }
            CinematicReduction(
                ui.copy(panels = panels, focusTarget = focus ?: ui.focusTarget),
                CinematicCommand.Select(event.panel, event.optionId)
            )
        }
    }
    // A null delay means auto-hide does not apply in the current state, so a late timer is ignored
    // rather than hiding the controls.
    CinematicEvent.AutoHideElapsed ->
        if (cinematicAutoHideDelay(state, ui.panels.isOpen, false) == null) {
            CinematicReduction(ui)
        } else {
            CinematicReduction(ui.copy(controlsVisible = false, focusTarget = null))
        }
    // Clears a notice set earlier, for example by an unavailable press.
    CinematicEvent.NoticeElapsed -> CinematicReduction(ui.copy(notice = null))
}

private fun closePanel(ui: CinematicOverlayUi): CinematicReduction {
    val (panels, focus) = ui.panels.back()
    // The popped-to panel being SubtitleStyle means a value panel just closed. panelFocus then
    // keeps the option that drilled into it; any other pop clears it.
    val wasStyle = panels.top == CinematicPanel.SubtitleStyle
    return CinematicReduction(
        ui.copy(
            controlsVisible = true,
            panels = panels,
            focusTarget = focus,
            panelFocus = if (wasStyle) ui.panelFocus else null
        )
    )
}

/**
 * Live playback never seeks, whatever its capabilities say.
 */
private fun seekAvailable(state: CinematicPlayerState, forward: Boolean): Boolean {
    if (state.kind == CinematicPlayerKind.Live) return false
    val action = if (forward) CinematicAction.SeekForward else CinematicAction.SeekBack
    return state.capabilities[action]?.availability == CinematicAvailability.Available
}

private fun press(
    state: CinematicPlayerState,
    ui: CinematicOverlayUi,
    action: CinematicAction
): CinematicReduction {
    // An action with no capability entry is a no-op.
    val capability = state.capabilities[action] ?: return CinematicReduction(ui)
    return when (cinematicPressOutcome(capability)) {
        // The pressed control takes focus and an Unavailable notice is shown until NoticeElapsed
        // clears it.
        CinematicPressOutcome.ExplainUnavailable -> CinematicReduction(
            ui.copy(focusTarget = action, notice = CinematicNotice.Unavailable)
        )
        CinematicPressOutcome.Ignore -> CinematicReduction(ui)
        CinematicPressOutcome.Invoke -> {
            val panel = cinematicPanelFor(action)
            // Panel actions open their panel with the action as origin and reset both focus
            // fields.
            if (panel != null) {
                CinematicReduction(ui.copy(panels = ui.panels.open(panel, action), focusTarget = null, panelFocus = null))
            } else {
                CinematicReduction(
                    ui.copy(
                        // Signal rail and guide hide the controls and clear the focus target.
                        controlsVisible = ui.controlsVisible &&
                            action != CinematicAction.SignalRail && action != CinematicAction.Guide,
                        focusTarget = if (action == CinematicAction.SignalRail || action == CinematicAction.Guide) {
                            null
                        } else {
                            action
                        }
                    ),
                    when (action) {
                        CinematicAction.PlayPause -> CinematicCommand.TogglePlayback
                        CinematicAction.SeekBack -> CinematicCommand.Seek(false)
                        CinematicAction.SeekForward -> CinematicCommand.Seek(true)
                        CinematicAction.SignalRail -> CinematicCommand.OpenSignalRail
                        CinematicAction.PreviousChannel -> CinematicCommand.PreviousChannel
                        CinematicAction.Guide -> CinematicCommand.OpenGuide
                        CinematicAction.PreviousEpisode -> CinematicCommand.PreviousEpisode
                        CinematicAction.NextEpisode -> CinematicCommand.NextEpisode
                        CinematicAction.Retry -> CinematicCommand.Retry
                        CinematicAction.Favorite -> CinematicCommand.Favorite
                        // Back from the dock exits the player. Actions not listed here update
                        // focus but send no command.
                        CinematicAction.Back -> CinematicCommand.Exit
                        else -> null
                    }
                )
            }
        }
    }
}

package com.melsazo.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private fun flowOf(state: MutableState<ForgeParentalFlow>) = state.value
private fun entryOf(state: MutableState<ForgePinEntry>) = state.value
private fun textOf(state: MutableState<String>) = state.value
private fun longOf(state: MutableLongState) = state.longValue
private fun boolOf(state: MutableState<Boolean>) = state.value
private fun setBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Restarts the flow and clears the entered values, but only while in the input phase. */
private fun resetOnInput(
    kind: ForgeParentalFlowKind,
    flowState: MutableState<ForgeParentalFlow>,
    entryState: MutableState<ForgePinEntry>,
    textState: MutableState<String>,
) {
    // Outside the input phase this does nothing, so a submission in progress or a shown code is
    // kept.
    if (flowOf(flowState).phase == ForgeParentalPhase.Input) {
        setFlow(flowState, ForgeParentalFlow.start(kind))
        setEntry(entryState, ForgePinEntry.empty)
        setText(textState, "")
    }
}

private fun handleBack(
    onExit: () -> Unit,
    flowState: MutableState<ForgeParentalFlow>,
    showAbortDialog: MutableState<Boolean>,
) {
    when (val phase = flowOf(flowState).phase) {
        // Back on input steps to the previous flow step; with none left it exits.
        ForgeParentalPhase.Input -> {
            flowOf(flowState).back()?.also { setFlow(flowState, it) } ?: onExit()
        }
        // Back leaves the flow unchanged in these phases.
        ForgeParentalPhase.Submitting, ForgeParentalPhase.Done -> Unit
        is ForgeParentalPhase.ShowCode -> {
            // A saved code lets back finish the flow, while an unsaved one raises the abort dialog
            // instead, so back alone never discards an unsaved code.
            if (phase.saved) setFlow(flowState, flowOf(flowState).finishCode())
            else setBool(showAbortDialog, true)
        }
        is ForgeParentalPhase.Failed -> onExit()
    }
}

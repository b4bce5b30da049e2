/*
 * Holds home-screen text. The per-state and per-action texts sit in private lists that are read by
 * enum ordinal, so each list must follow its enum's declaration order.
 */
package com.melsazo.app

internal class HomeStrings(
    val eyebrow: String,
    val title: String,
    val statusHeader: String,
    val lockedHeader: String,
    val actionsHeader: String,
    val loading: String,
    val noLocks: String,
    val footer: String,
    private val stateLabels: List<String>,
    private val stateDescriptions: List<String>,
    private val actionTitles: List<String>,
    private val actionSupporting: List<String?>,
    val enabled: String,
    val disabled: String,
    val pinChanged: String,
    val pinRecovered: String,
    val codeRotated: String,
    val lockedNow: String
) {
    /**
     * Throws IndexOutOfBoundsException if stateLabels has fewer entries than
     * ForgeParentalHomeState has constants, and the same holds for the other lookups.
     */
    fun stateLabel(state: ForgeParentalHomeState): String =
        stateLabels[state.ordinal]

    fun stateDescription(state: ForgeParentalHomeState): String =
        stateDescriptions[state.ordinal]

    fun actionTitle(action: ForgeParentalHomeAction): String =
        actionTitles[action.ordinal]

    /**
     * Returns null wherever the list holds no supporting text for that action.
     */
    fun actionSupporting(action: ForgeParentalHomeAction): String? =
        actionSupporting[action.ordinal]
}

/*
 * Pairs the next center-press state with the action produced alongside it.
 */
package com.melsazo.app

internal data class TvCenterPressResult(
    val state: TvCenterPressState,
    val action: TvCenterPressAction,
)

/*
 * Two back-press outcomes: closing a selector or exiting the player.
 */
package com.melsazo.app

internal enum class OnDemandBackAction { CloseSelector, ExitPlayer }

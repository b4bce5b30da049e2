/*
 * Enumerates the four actions a center press can yield, None included.
 */
package com.melsazo.app

internal enum class TvCenterPressAction { None, Click, LongClick, LongClickReleased }

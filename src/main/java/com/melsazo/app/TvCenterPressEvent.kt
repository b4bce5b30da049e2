/*
 * Enumerates the four center-press input events: Down, LongDown, Up and Cancel.
 */
package com.melsazo.app

internal enum class TvCenterPressEvent { Down, LongDown, Up, Cancel }

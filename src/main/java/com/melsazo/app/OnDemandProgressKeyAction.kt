/*
 * Tells whether a key event is a press (Down) or a release (Up).
 */
package com.melsazo.app

internal enum class OnDemandProgressKeyAction { Down, Up }

/*
 * Seek direction that carries sign -1 for Backward and 1 for Forward.
 */
package com.melsazo.app

internal enum class OnDemandSeekDirection(val sign: Long) { Backward(-1L), Forward(1L) }

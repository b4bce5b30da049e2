package com.melsazo.app

// Suspend identity on booleans: yields the value it is given.
internal val forgeCinematicBoolIdentity: suspend (Boolean) -> Boolean = { it }

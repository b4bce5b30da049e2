/*
 * Suspending function value that hands back its Boolean argument as is.
 */
package com.melsazo.app

internal val BooleanPassthrough4: suspend (Boolean) -> Boolean = { it }

/*
 * Classifies a key press as one of four arrow directions or Other.
 */
package com.melsazo.app

internal enum class OnDemandProgressKey { Left, Right, Up, Down, Other }

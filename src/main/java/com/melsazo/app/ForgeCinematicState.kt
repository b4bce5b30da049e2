/*
 * Lists four named states; their declared order sets ordinal and compareTo.
 */
package com.melsazo.app

enum class ForgeCinematicState { Rest, Focused, Selected, Disabled }

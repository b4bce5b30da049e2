/*
 * Lists three possible results of a press: invoke, explain unavailability, or ignore.
 */
package com.melsazo.app

enum class CinematicPressOutcome { Invoke, ExplainUnavailable, Ignore }

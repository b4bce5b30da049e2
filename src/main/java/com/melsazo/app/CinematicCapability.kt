/*
 * Holds an availability, a selected flag and an optional value, defaulting to Available, false and
 * null.
 */
package com.melsazo.app

data class CinematicCapability(val availability: CinematicAvailability = CinematicAvailability.Available, val selected: Boolean = false, val value: String? = null)

/*
 * Three availability states as plain enum constants: Available, Unavailable, Pending.
 */
package com.melsazo.app

enum class CinematicAvailability { Available, Unavailable, Pending }

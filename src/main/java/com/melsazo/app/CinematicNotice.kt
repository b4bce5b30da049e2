/*
 * Holds a single notice value, Unavailable.
 */
package com.melsazo.app

enum class CinematicNotice { Unavailable }

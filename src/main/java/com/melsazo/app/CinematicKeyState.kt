/*
 * Each key holds exactly one of five states at a time.
 */
package com.melsazo.app

enum class CinematicKeyState { Available, Unavailable, Selected, Focused, Pending }

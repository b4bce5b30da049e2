/*
 * Kind of content the cinematic player state describes.
 */
package com.melsazo.app

internal enum class CinematicPlayerKind { Live, Movie, Episode }

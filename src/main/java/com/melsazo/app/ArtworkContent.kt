/*
 * Kinds of artwork content; their ordinals form rows of ArtworkLogLimiter's counters.
 */
package com.melsazo.app

enum class ArtworkContent { Movie, Series, Shared }

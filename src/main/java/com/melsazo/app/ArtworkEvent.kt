/*
 * Artwork load outcomes; their ordinals form columns of ArtworkLogLimiter's counters.
 */
package com.melsazo.app

enum class ArtworkEvent { Missing, HttpResponse, Success, Error, Cancelled }

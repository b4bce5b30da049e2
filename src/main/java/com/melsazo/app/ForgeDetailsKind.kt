package com.melsazo.app

/**
 * Details show either a movie or a series.
 */
internal enum class ForgeDetailsKind { Movie, Series }

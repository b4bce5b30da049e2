/*
 * Declares a closed set of seventeen back-navigation targets, one constant each, with no state or
 * behavior.
 */
package com.melsazo.app

enum class TvBackTarget { ExitConfirm, ConnectionsRecovery, ConnectionsToHome, Collections, CollectionDetail, Live, Series, Movies, SeriesDetails, MovieDetails, Guide, LiveFullscreen, SeriesPlayback, VodPlayback, Settings, Rail, CategoryManager }

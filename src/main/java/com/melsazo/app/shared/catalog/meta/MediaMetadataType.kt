/*
 * Separates movie records from series records inside each metadata cache key.
 */
package com.melsazo.app.shared.catalog.meta

enum class MediaMetadataType { Movie, Series }

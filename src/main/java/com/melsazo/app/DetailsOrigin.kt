/*
 * Enumerates three origins: Home, Catalog and Collections, matching the back destinations.
 */
package com.melsazo.app

internal enum class DetailsOrigin { Home, Catalog, Collections }

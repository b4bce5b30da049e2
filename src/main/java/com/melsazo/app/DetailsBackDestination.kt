/*
 * Enumerates three back destinations: Home, Catalog and Collections.
 */
package com.melsazo.app

internal enum class DetailsBackDestination { Home, Catalog, Collections }

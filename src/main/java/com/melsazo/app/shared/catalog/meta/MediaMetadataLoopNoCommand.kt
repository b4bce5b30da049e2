/*
 * Suspending command source that always returns null at once.
 */
package com.melsazo.app.shared.catalog.meta

internal suspend fun noLoopCommand(): MediaMetadataEnrichmentCoordinator.Cmd? = null

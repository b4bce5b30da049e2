/*
 * Yields the received command, or CLOSED when the channel result holds none.
 */
package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.channels.ChannelResult

internal fun ChannelResult<MediaMetadataEnrichmentCoordinator.Cmd>.unwrapLoopCommand(): MediaMetadataEnrichmentCoordinator.Cmd =
    getOrNull() ?: MediaMetadataEnrichmentCoordinator.CLOSED

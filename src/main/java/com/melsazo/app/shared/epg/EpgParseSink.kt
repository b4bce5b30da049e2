/*
 * Receives each channel and programme as it is parsed; both methods suspend, so the consumer may
 * do asynchronous work per item.
 */
package com.melsazo.app.shared.epg

interface EpgParseSink {
    suspend fun onChannel(channel: EpgChannel)
    suspend fun onProgramme(programme: EpgProgramme)
}

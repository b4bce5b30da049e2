/*
 * Streams an HTTP response body through a scratch array into a SeriesDetailsBuffer. It returns the
 * bytes at end of stream, or null once the size limit is exceeded. The channel is cancelled on
 * every exit.
 */
@file:JvmName("SeriesDetailsKt")

package com.melsazo.app.shared.catalog.series

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable

/** Reads the body up to [SeriesDetailsLimits.maxPayloadBytes]; returns null when the payload is larger. */
internal suspend fun HttpResponse.readSeriesDetailsBounded(limits: SeriesDetailsLimits): ByteArray? {
    val input = bodyAsChannel()
    // The chunk size is clamped to 1024..65536, whatever value is configured.
    val scratch = ByteArray(limits.readBufferBytes.coerceIn(1_024, 65_536))
    val output = SeriesDetailsBuffer(limits.maxPayloadBytes)
    try {
        while (true) {
            val count = input.readAvailable(scratch, 0, scratch.size)
            if (count < 0) {
                val payload = output.toByteArray()
                input.cancel()
                return payload
            }
            if (count == 0) continue
            if (!output.append(scratch, count)) {
                input.cancel()
                return null
            }
        }
    } catch (cause: Throwable) {
        // Cancels on any failure, including coroutine cancellation, before rethrowing.
        input.cancel()
        throw cause
    }
}

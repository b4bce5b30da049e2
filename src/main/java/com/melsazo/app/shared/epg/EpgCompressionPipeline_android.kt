/*
 * Spools a response body to a temp file, capped at maxTransferredBytes. It then reopens the file,
 * peeks at the first two bytes, picks a decompressor and returns a UTF-8 reader capped at
 * maxDecompressedBytes, together with the file. The channel is cancelled once spooling ends or
 * fails. The file is deleted if spooling fails or the compressed header is invalid.
 */
package com.melsazo.app.shared.epg

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.SequenceInputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.text.Charsets

private const val EPG_IO_BUFFER_BYTES = 64 * 1024

suspend fun epgDecodedInput(
    channel: ByteReadChannel,
    compression: EpgCompression,
    policy: EpgDownloadPolicy
): EpgXmlInput {
    val raw = EpgAndroidTempFiles.create()
    var rawBytes = 0L
    val buffer = ByteArray(EPG_IO_BUFFER_BYTES)
    try {
        try {
            raw.outputStream().use { output ->
                while (true) {
                    val count = channel.readAvailable(buffer, 0, buffer.size)
                    if (count < 0) break
                    if (count == 0) continue
                    rawBytes += count
                    // The total is checked before writing, so with the default 128 MiB a read that
                    // takes it one byte past the limit throws and that chunk is never written.
                    if (rawBytes > policy.maxTransferredBytes) throw EpgTransportFailure.TransportLimit
                    output.write(buffer, 0, count)
                }
            }
        } finally {
            // This also runs on success, so the channel is released before the file is reopened.
            channel.cancel(null)
        }
    } catch (throwable: Exception) {
        raw.delete()
        throw throwable
    }
    val limitedRaw = LimitedInputStream(
        raw.inputStream(),
        policy.maxTransferredBytes,
        EpgTransportFailure.TransportLimit
    )
    val header = ByteArray(2)
    val read = limitedRaw.read(header)
    // The peeked bytes go back in front of the rest so the decoders see the whole stream; an empty
    // file gives read == -1 and an empty prefix.
    val signedInput = SequenceInputStream(ByteArrayInputStream(header, 0, read.coerceAtLeast(0)), limitedRaw)
    // A body declared IDENTITY that starts with the gzip magic bytes 1f 8b is decoded as gzip.
    val effective = when {
        compression == EpgCompression.IDENTITY &&
            read == 2 &&
            header[0] == 0x1f.toByte() &&
            header[1] == 0x8b.toByte() -> EpgCompression.GZIP
        else -> compression
    }
    val decoded = try {
        when (effective) {
            EpgCompression.IDENTITY -> signedInput
            EpgCompression.GZIP -> GZIPInputStream(signedInput)
            EpgCompression.DEFLATE -> InflaterInputStream(signedInput)
        }
    } catch (_: IOException) {
        signedInput.close()
        raw.delete()
        throw EpgTransportFailure.InvalidCompression
    }
    val reader = GuardedReader(
        decoded
            .let { LimitedInputStream(it, policy.maxDecompressedBytes, EpgTransportFailure.DecompressedLimit) }
            .reader(Charsets.UTF_8)
    )
    return ReaderInput(reader, raw)
}

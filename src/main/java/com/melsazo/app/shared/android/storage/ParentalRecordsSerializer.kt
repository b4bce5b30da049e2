/*
 * Converts a map of parental records between the map and the bytes a DataStore stores, using
 * ParentalRecordFile for the format.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.melsazo.app.shared.parental.ParentalRecordFile
import java.io.InputStream
import java.io.OutputStream

internal object ParentalRecordsSerializer : Serializer<Map<String, String>> {
    override val defaultValue: Map<String, String> = emptyMap()

    override suspend fun readFrom(input: InputStream): Map<String, String> {
        val bytes = input.readBytes()
        // Any decode exception is rethrown as CorruptionException, the type DataStore reports for
        // unreadable data.
        return try {
            ParentalRecordFile.decode(bytes)
        } catch (_: Exception) {
            throw CorruptionException("Unreadable parental records.")
        }
    }

    override suspend fun writeTo(
        t: Map<String, String>,
        output: OutputStream,
    ) {
        output.write(ParentalRecordFile.encode(t))
    }
}

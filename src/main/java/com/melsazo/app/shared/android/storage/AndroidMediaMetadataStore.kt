/*
 * Caches media and episode metadata in a local SQLite database, keyed by connection. Every public
 * call moves to the IO dispatcher through io. Reads go through read or a direct episode query. put
 * merges the incoming media row with any stored one, then writes it and its episodes in one
 * transaction. clearConnection removes a connection's rows from both tables.
 */
package com.melsazo.app.shared.android.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.melsazo.app.shared.catalog.meta.CachedEpisodeMetadata
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.meta.mergeMetadata
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persistent local cache of media and episode metadata, kept per connection. */
class AndroidMediaMetadataStore(context: Context) : MediaMetadataStore, ConnectionPreferencesCleanup, SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // The primary keys make each (connection, type, provider id) and each (connection, series,
        // episode) unique, so CONFLICT_REPLACE in put overwrites an existing row instead of adding
        // a duplicate.
        db.execSQL("CREATE TABLE media_metadata(connection_id TEXT NOT NULL,type TEXT NOT NULL,provider_id TEXT NOT NULL,title TEXT,original_title TEXT,plot TEXT,year INTEGER,genre TEXT,rating REAL,duration_secs INTEGER,poster_url TEXT,backdrop_urls TEXT,updated_at INTEGER NOT NULL,PRIMARY KEY(connection_id,type,provider_id))")
        db.execSQL("CREATE TABLE media_episodes(connection_id TEXT NOT NULL,series_id TEXT NOT NULL,episode_id TEXT NOT NULL,season INTEGER NOT NULL,episode_num INTEGER,title TEXT,plot TEXT,duration_secs INTEGER,thumb_url TEXT,updated_at INTEGER NOT NULL,PRIMARY KEY(connection_id,series_id,episode_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override suspend fun get(key: MediaMetadataKey): CachedMediaMetadata? = io { read(key) }
    override suspend fun getMany(keys: Collection<MediaMetadataKey>): Map<MediaMetadataKey, CachedMediaMetadata> = io {
        // Duplicate keys are dropped first, then only the first 50 distinct keys are looked up,
        // one query each. Keys with no stored row are left out of the map, so an empty input gives
        // an empty map.
        keys.distinct().take(50).mapNotNull { key -> read(key)?.let { key to it } }.toMap()
    }

    override suspend fun episode(connectionId: ConnectionId, seriesId: String, episodeId: String): CachedEpisodeMetadata? = io {
        // useCursor closes the cursor in a finally block, so it is also released when the no-row
        // case returns early from io.
        readableDatabase.rawQuery("SELECT season,episode_num,title,plot,duration_secs,thumb_url,updated_at FROM media_episodes WHERE connection_id=? AND series_id=? AND episode_id=?", arrayOf(connectionId.value, seriesId, episodeId)).useCursor { cursor ->
            if (!cursor.moveToFirst()) return@io null
            // Column indexes follow the SELECT order. season and updated_at are NOT NULL and are
            // read directly, while the other columns may be null.
            CachedEpisodeMetadata(connectionId, seriesId, episodeId, cursor.getInt(0), cursor.intOrNull(1), cursor.strOrNull(2), cursor.strOrNull(3), cursor.longOrNull(4), cursor.strOrNull(5), cursor.getLong(6))
        }
    }

    override suspend fun put(metadata: CachedMediaMetadata, episodes: List<CachedEpisodeMetadata>) {
        io {
            with(writableDatabase) {
                beginTransaction()
                try {
                    // The stored row is read inside the same transaction as the write, so the
                    // merge and the replace happen together; mergeMetadata decides how old and new
                    // fields combine.
                    val merged = mergeMetadata(read(metadata.key), metadata)
                    insertWithOnConflict("media_metadata", null, ContentValues().apply {
                        put("connection_id", merged.key.connectionId.value); put("type", merged.key.type.name); put("provider_id", merged.key.providerId); put("title", merged.title); put("original_title", merged.originalTitle); put("plot", merged.plot); put("year", merged.year); put("genre", merged.genre); put("rating", merged.rating); put("duration_secs", merged.durationSeconds); put("poster_url", merged.posterUrl); put("backdrop_urls", merged.backdropUrls.joinToString("\u001F").ifEmpty { null }); put("updated_at", merged.updatedAtMillis)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    // Only the first 400 episodes are written, and stored episodes missing from
                    // the list stay in the table.
                    episodes.take(400).forEach { episode -> insertWithOnConflict("media_episodes", null, ContentValues().apply {
                        put("connection_id", episode.connectionId.value); put("series_id", episode.seriesId); put("episode_id", episode.episodeId); put("season", episode.seasonNumber); put("episode_num", episode.episodeNumber); put("title", episode.title); put("plot", episode.plot); put("duration_secs", episode.durationSeconds); put("thumb_url", episode.thumbnailUrl); put("updated_at", episode.updatedAtMillis)
                    }, SQLiteDatabase.CONFLICT_REPLACE) }
                    setTransactionSuccessful()
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran, so an exception
                    // in any insert rolls back both the media row and the episodes.
                    endTransaction()
                }
            }
        }
    }

    override suspend fun clearConnection(connectionId: ConnectionId) {
        io {
            with(writableDatabase) {
                beginTransaction()
                // Both deletes share one transaction, so a connection's media rows and episodes
                // are removed together or not at all.
                try { delete("media_metadata", "connection_id=?", arrayOf(connectionId.value)); delete("media_episodes", "connection_id=?", arrayOf(connectionId.value)); setTransactionSuccessful() } finally { endTransaction() }
            }
        }
    }

    private fun read(key: MediaMetadataKey): CachedMediaMetadata? = readableDatabase.rawQuery("SELECT title,original_title,plot,year,genre,rating,duration_secs,poster_url,backdrop_urls,updated_at FROM media_metadata WHERE connection_id=? AND type=? AND provider_id=?", arrayOf(key.connectionId.value, key.type.name, key.providerId)).useCursor { cursor ->
        if (!cursor.moveToFirst()) null else CachedMediaMetadata(key, cursor.strOrNull(0), cursor.strOrNull(1), cursor.strOrNull(2), cursor.intOrNull(3), cursor.strOrNull(4), if (cursor.isNull(5)) null else cursor.getDouble(5), cursor.longOrNull(6), cursor.strOrNull(7), cursor.strOrNull(8)?.split('\u001F')?.filter(String::isNotEmpty).orEmpty(), cursor.getLong(9))
    }

    private fun Cursor.strOrNull(index: Int) = if (isNull(index)) null else getString(index)
    private fun Cursor.intOrNull(index: Int) = if (isNull(index)) null else getInt(index)
    private fun Cursor.longOrNull(index: Int) = if (isNull(index)) null else getLong(index)
    /**
     * Runs the blocking SQLite work on Dispatchers.IO.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
    private inline fun <T> Cursor.useCursor(block: (Cursor) -> T): T = try { block(this) } finally { close() }
    private companion object { const val DB_NAME = "melsazo_media_meta_v1.db"; const val DB_VERSION = 1 }
}

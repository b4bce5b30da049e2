/*
 * Stores one EPG guide per connection in SQLite across three tables: an epg_cache row naming the
 * active generation, plus channel and programme rows tagged with a generation number. A load runs
 * beginGeneration, then insertChannels and insertProgrammes, then activateGeneration or
 * discardGeneration, and readers keep seeing the old generation until activation flips the cache
 * row. Each reader first resolves the active generation through cacheInfoBlocking, so rows of
 * unfinished loads stay invisible. Search reads folded copies of title, subtitle and description,
 * filled at insert time or backfilled by prepareSearch, and builds SQL per chunk of channel ids
 * before sorting the merged rows in memory.
 */
package com.melsazo.app.shared.android.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import android.os.OperationCanceledException

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgCacheInfo
import com.melsazo.app.shared.epg.EpgChannel
import com.melsazo.app.shared.epg.EpgChannelId
import com.melsazo.app.shared.epg.EpgCoverage
import com.melsazo.app.shared.epg.EpgInstant
import com.melsazo.app.shared.epg.EpgLocalizedText
import com.melsazo.app.shared.epg.EpgParseSummary
import com.melsazo.app.shared.epg.EpgProgramme
import com.melsazo.app.shared.epg.EpgProgrammePair
import com.melsazo.app.shared.epg.EpgRepository
import com.melsazo.app.shared.epg.LiveGuideProgramme
import com.melsazo.app.shared.epg.search.EpgProgrammeSearchPage
import com.melsazo.app.shared.epg.search.EpgProgrammeSearchSpec
import com.melsazo.app.shared.epg.search.EpgSearchField
import com.melsazo.app.shared.epg.search.EpgSearchOrdering
import com.melsazo.app.shared.epg.search.EpgSearchReadiness
import com.melsazo.app.shared.epg.search.EpgSearchRepository
import com.melsazo.app.shared.epg.search.EpgSearchRow
import com.melsazo.app.shared.epg.search.EpgSearchText
import com.melsazo.app.shared.epg.search.EpgSearchTimeFilter
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * One helper opened on the application context serves guide storage, search and per-connection
 * cleanup, so every method shares the same database and its single epg_cache row per connection.
 */
@Suppress("TooManyFunctions", "TooGenericExceptionCaught")
class AndroidEpgRepository(context: Context, databaseName: String) :
    SQLiteOpenHelper(context.applicationContext, databaseName, null, SCHEMA_VERSION), EpgRepository,
    EpgSearchRepository,
    ConnectionPreferencesCleanup {
    /**
     * Uses a fixed database file name; the two-argument constructor lets a caller choose another
     * file.
     */
    constructor(context: Context) : this(context, "melsazo_epg_v1.db")

    /**
     * A fresh database is created directly at SCHEMA_VERSION with the search columns already
     * present, so onUpgrade never runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // connection_id is the primary key, so there is at most one cache row per connection;
        // search_indexed stays 0 until every programme of the active generation has folded search
        // columns.
        db.execSQL("CREATE TABLE epg_cache(connection_id TEXT PRIMARY KEY, active_generation INTEGER NOT NULL, downloaded_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, channels INTEGER NOT NULL, programmes INTEGER NOT NULL, skipped INTEGER NOT NULL, search_indexed INTEGER NOT NULL DEFAULT 0)")
        // The generation in the key lets the same channel id exist in the active generation and in
        // a load in progress at the same time.
        db.execSQL("CREATE TABLE epg_channels(connection_id TEXT NOT NULL, generation INTEGER NOT NULL, epg_channel_id TEXT NOT NULL, name TEXT, language TEXT, PRIMARY KEY(connection_id,generation,epg_channel_id))")
        createProgrammeTable(db)
        createProgrammeIndexes(db)
    }

    /**
     * The Suppress annotation covers the nested blocks below.
     */
    @Suppress("NestedBlockDepth")
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Column name -> pk flag of PRAGMA table_info; a table whose primary key lacks stop_at is rebuilt.
        if (oldVersion < 3) {
            val columns =
                db
                    .rawQuery(
                        "PRAGMA table_info(epg_programmes)",
                        null,
                    ).useCursor { cursor ->
                        buildMap {
                            while (cursor.moveToNext()) {
                                put(cursor.getString(1), cursor.getInt(5))
                            }
                        }
                    }
            // A table without title_norm predates search: the three folded columns are added as
            // NULL and search_indexed defaults to 0, so prepareSearch backfills these rows on
            // first use.
            if ("title_norm" !in columns) {
                db.execSQL("ALTER TABLE epg_programmes ADD COLUMN title_norm TEXT")
                db.execSQL("ALTER TABLE epg_programmes ADD COLUMN subtitle_norm TEXT")
                db.execSQL("ALTER TABLE epg_programmes ADD COLUMN desc_norm TEXT")
                db.execSQL("ALTER TABLE epg_cache ADD COLUMN search_indexed INTEGER NOT NULL DEFAULT 0")
            }
            // getValue requires a stop_at column in the old table; a pk value of 0 means stop_at
            // sits outside the key, so the table is rebuilt with the wider key.
            if (columns.getValue("stop_at") == 0) {
                // SQLite's ALTER TABLE cannot change a primary key, so the table is renamed,
                // recreated under its name and refilled from the renamed copy.
                db.execSQL("ALTER TABLE epg_programmes RENAME TO epg_programmes_legacy")
                createProgrammeTable(db)
                // The folded columns exist in the legacy table at this point because the ALTER
                // TABLE steps above run first when they were missing.
                db.execSQL(
                    "INSERT INTO epg_programmes(connection_id,generation,epg_channel_id,start_at,stop_at,title,title_lang," +
                        "subtitle,description,categories,title_norm,subtitle_norm,desc_norm) " +
                        "SELECT connection_id,generation,epg_channel_id,start_at,stop_at,title,title_lang," +
                        "subtitle,description,categories,title_norm,subtitle_norm,desc_norm " +
                        "FROM epg_programmes_legacy",
                )
                // The old indexes move with the renamed table and keep their names, so new indexes
                // can only be created after this DROP removes them.
                db.execSQL("DROP TABLE epg_programmes_legacy")
                createProgrammeIndexes(db)
            }
        }
    }

    /**
     * The key includes start, stop and title, so two programmes on one channel sharing a start but
     * differing in stop or title are both kept, while an exact repeat is replaced under
     * CONFLICT_REPLACE.
     */
    private fun createProgrammeTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE epg_programmes(connection_id TEXT NOT NULL, generation INTEGER NOT NULL, epg_channel_id TEXT NOT NULL, " +
                "start_at INTEGER NOT NULL, stop_at INTEGER NOT NULL, title TEXT NOT NULL, title_lang TEXT, " +
                "subtitle TEXT, description TEXT, categories TEXT, title_norm TEXT, subtitle_norm TEXT, desc_norm TEXT, " +
                "PRIMARY KEY(connection_id,generation,epg_channel_id,start_at,stop_at,title))",
        )
    }

    /**
     * The indexes match the filters used below: start_at for current/next and ordering, stop_at
     * for window overlaps, and (connection_id, generation) for the generation deletes.
     */
    private fun createProgrammeIndexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX epg_programmes_channel_start ON epg_programmes(connection_id,generation,epg_channel_id,start_at)")
        db.execSQL("CREATE INDEX epg_programmes_channel_stop ON epg_programmes(connection_id,generation,epg_channel_id,stop_at)")
        db.execSQL("CREATE INDEX epg_programmes_generation ON epg_programmes(connection_id,generation)")
    }

    /**
     * Returns null when the connection has no cache row, which the other readers treat as having
     * no guide.
     */
    override suspend fun cacheInfo(connectionId: ConnectionId): EpgCacheInfo? = io { cacheInfoBlocking(connectionId) }

    /**
     * Only channels of the active generation are returned, ordered by channel id.
     */
    override suspend fun channels(connectionId: ConnectionId): List<EpgChannel> =
        io {
            // No cache row means no guide, so an empty list is returned without querying channels.
            val info = cacheInfoBlocking(connectionId) ?: return@io emptyList()
            readableDatabase
                .query(
                    "epg_channels",
                    arrayOf("epg_channel_id", "name", "language"),
                    "connection_id=? AND generation=?",
                    arrayOf(connectionId.value, info.generation.toString()),
                    null,
                    null,
                    "epg_channel_id ASC",
                ).useCursor { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            // Rows whose id EpgChannelId.from rejects are skipped; a stored name
                            // becomes the single display name, with its language possibly null.
                            EpgChannelId.from(cursor.getString(0))?.let { id ->
                                add(
                                    EpgChannel(
                                        id,
                                        cursor.getStringOrNull(1)?.let {
                                            listOf(EpgLocalizedText(it, cursor.getStringOrNull(2)))
                                        }.orEmpty(),
                                        null,
                                    ),
                                )
                            }
                        }
                    }
                }
        }

    /**
     * Clears leftovers of earlier unfinished loads while keeping the active generation, then hands
     * out the number for the new load; it is recorded nowhere until activateGeneration.
     */
    override suspend fun beginGeneration(connectionId: ConnectionId): Long =
        io {
            writableDatabase.transaction { db ->
                val active = cacheInfoBlocking(connectionId)?.generation
                // Without a cache row no generation is readable, so every channel and programme
                // row of the connection is removed.
                if (active == null) {
                    db.delete("epg_channels", "connection_id=?", arrayOf(connectionId.value))
                    db.delete("epg_programmes", "connection_id=?", arrayOf(connectionId.value))
                } else {
                    // The active generation survives so readers keep working during the new load;
                    // for example, active 4 with a stray 5 leaves only 4.
                    db.delete("epg_channels", "connection_id=? AND generation<>?", arrayOf(connectionId.value, active.toString()))
                    db.delete("epg_programmes", "connection_id=? AND generation<>?", arrayOf(connectionId.value, active.toString()))
                }
            }
            // The next generation follows the highest one still stored in either table.
            writableDatabase
                .rawQuery(
                    "SELECT MAX(generation) FROM (" +
                        "SELECT generation FROM epg_channels WHERE connection_id=? UNION ALL " +
                        "SELECT generation FROM epg_programmes WHERE connection_id=?)",
                    arrayOf(connectionId.value, connectionId.value),
                ).useCursor { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) + 1L else 1L }
        }

    /**
     * Each call commits its channels in one transaction; a channel id repeated within one
     * generation keeps the last one written because of CONFLICT_REPLACE.
     */
    override suspend fun insertChannels(
        connectionId: ConnectionId,
        generation: Long,
        channels: List<EpgChannel>,
    ) = io {
        // Only the first display name and its language are stored, so extra display names are
        // dropped.
        writableDatabase.transaction { db ->
            channels.forEach { channel ->
                db.insertWithOnConflict(
                    "epg_channels",
                    null,
                    ContentValues().apply {
                        put("connection_id", connectionId.value)
                        put("generation", generation)
                        put("epg_channel_id", channel.id.value)
                        put("name", channel.displayNames.firstOrNull()?.value)
                        put("language", channel.displayNames.firstOrNull()?.language)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    /**
     * Each call commits its programmes in one transaction, tagged with the generation from
     * beginGeneration; an identical key replaces the earlier row.
     */
    override suspend fun insertProgrammes(
        connectionId: ConnectionId,
        generation: Long,
        programmes: List<EpgProgramme>,
    ) = io {
        // The row layout written here is read back by row() and by the guide and search queries.
        writableDatabase.transaction { db ->
            programmes.forEach { item ->
                db.insertWithOnConflict(
                    "epg_programmes",
                    null,
                    ContentValues().apply {
                        put("connection_id", connectionId.value)
                        put("generation", generation)
                        put("epg_channel_id", item.channelId.value)
                        put("start_at", item.start.epochMilliseconds)
                        put("stop_at", item.stop.epochMilliseconds)
                        put("title", item.title.value)
                        put("title_lang", item.title.language)
                        put("subtitle", item.subtitle?.value)
                        put("description", item.description?.value)
                        // Categories are joined with the unit separator and split back on it by
                        // row(); an empty list stores an empty string, which reads back as an
                        // empty list.
                        put("categories", item.categories.joinToString("\u001F") { it.value })
                        // Folded copies for search; descriptions are capped before folding.
                        put("title_norm", EpgSearchText.fold(item.title.value))
                        put("subtitle_norm", EpgSearchText.fold(item.subtitle?.value))
                        // The 600-character prefix matches substr(description,1,600) in the
                        // backfill, so both paths fold the same text.
                        put("desc_norm", EpgSearchText.fold(item.description?.value?.take(600)))
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        }
    }

    /**
     * Switches readers to the new generation: the cache row is replaced and every other generation
     * is deleted in one transaction, so readers see either the old guide or the new one, never a
     * mix.
     */
    override suspend fun activateGeneration(
        connectionId: ConnectionId,
        generation: Long,
        downloadedAtMillis: Long,
        expiresAtMillis: Long,
        summary: EpgParseSummary,
    ): EpgCacheInfo =
        io {
            // CONFLICT_REPLACE overwrites the previous cache row of the connection, replacing its
            // active_generation.
            writableDatabase.transaction { db ->
                db.insertWithOnConflict(
                    "epg_cache",
                    null,
                    ContentValues().apply {
                        put("connection_id", connectionId.value)
                        put("active_generation", generation)
                        put("downloaded_at", downloadedAtMillis)
                        put("expires_at", expiresAtMillis)
                        put("channels", summary.acceptedChannels)
                        put("programmes", summary.acceptedProgrammes)
                        // Skipped channels and programmes are stored as one sum, so a later
                        // cacheInfoBlocking read cannot split them again.
                        put("skipped", summary.skippedChannels + summary.skippedProgrammes)
                        // Rows written by insertProgrammes already carry their folded columns.
                        put("search_indexed", 1)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                // These deletes run after the cache row points at the new generation, inside the
                // same transaction.
                db.delete("epg_channels", "connection_id=? AND generation<>?", arrayOf(connectionId.value, generation.toString()))
                db.delete("epg_programmes", "connection_id=? AND generation<>?", arrayOf(connectionId.value, generation.toString()))
            }
            // The returned info carries the caller's own summary rather than one rebuilt from the
            // stored columns.
            EpgCacheInfo(downloadedAtMillis, expiresAtMillis, generation, summary)
        }

    /**
     * Removes one generation's channels and programmes but leaves the cache row alone, for
     * abandoning a load that was never activated.
     */
    override suspend fun discardGeneration(
        connectionId: ConnectionId,
        generation: Long,
    ) = io {
        writableDatabase.transaction { db ->
            db.delete("epg_channels", "connection_id=? AND generation=?", arrayOf(connectionId.value, generation.toString()))
            db.delete("epg_programmes", "connection_id=? AND generation=?", arrayOf(connectionId.value, generation.toString()))
        }
    }

    /**
     * With the cache row gone, later reads for the connection find no generation and return empty
     * or null results.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) =
        io {
            writableDatabase.transaction { db ->
                db.delete("epg_cache", "connection_id=?", arrayOf(connectionId.value))
                db.delete("epg_channels", "connection_id=?", arrayOf(connectionId.value))
                db.delete("epg_programmes", "connection_id=?", arrayOf(connectionId.value))
            }
        }

    /**
     * Runs two single-row queries through pair(), each resolving the active generation again.
     */
    override suspend fun currentAndNext(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        nowMillis: Long,
    ): EpgProgrammePair = io { pair(connectionId, channelId, nowMillis) }

    /**
     * Returns one pair per distinct channel id, including pairs whose current and next are both
     * null.
     */
    override suspend fun currentAndNext(
        connectionId: ConnectionId,
        channelIds: Collection<EpgChannelId>,
        nowMillis: Long,
    ): Map<EpgChannelId, EpgProgrammePair> =
        io {
            // distinct() avoids querying a repeated id twice; each channel still costs two
            // programme queries plus their cache lookups.
            channelIds.distinct().associateWith { pair(connectionId, it, nowMillis) }
        }

    /**
     * Programmes of the active generation overlapping the window (at most six hours), for up to
     * 24 channels, capped per channel and in total.
     */
    @Suppress("SpreadOperator")
    override suspend fun guideProgrammes(
        connectionId: ConnectionId,
        channelIds: Collection<EpgChannelId>,
        windowStartMillis: Long,
        windowEndMillis: Long,
    ): Map<EpgChannelId, List<LiveGuideProgramme>> =
        io {
            // Duplicates are removed before the cut, keeping first appearances, so at most 24
            // distinct channels are queried and the rest are ignored.
            val visibleChannels = channelIds.distinct().take(24)
            // The window must be positive and at most 21,600,000 ms; a six-hour window passes, one
            // millisecond longer returns an empty map.
            if (visibleChannels.isEmpty() ||
                windowEndMillis <= windowStartMillis ||
                windowEndMillis - windowStartMillis > 6L * 60L * 60_000L
            ) {
                return@io emptyMap()
            }
            val generation = cacheInfoBlocking(connectionId)?.generation ?: return@io emptyMap()

            // One placeholder per channel, bound in the same order as the ids spread into the
            // arguments below.
            val placeholders = visibleChannels.joinToString(",") { "?" }
            // The linked map keeps channels in cursor order, which is ascending channel id.
            val result = linkedMapOf<EpgChannelId, MutableList<LiveGuideProgramme>>()
            // start_at < end and stop_at > start select overlaps, so a programme ending exactly at
            // the window start is excluded.
            val cursorQuery =
                "SELECT epg_channel_id,start_at,stop_at,title,subtitle,substr(description,1,320) FROM epg_programmes " +
                    "WHERE connection_id=? AND generation=? AND epg_channel_id IN ($placeholders) " +
                    "AND start_at < ? AND stop_at > ? ORDER BY epg_channel_id ASC,start_at ASC,stop_at DESC,title ASC"
            readableDatabase
                .rawQuery(
                    cursorQuery,
                    arrayOf(
                        connectionId.value,
                        generation.toString(),
                        *visibleChannels.map(EpgChannelId::value).toTypedArray(),
                        windowEndMillis.toString(),
                        windowStartMillis.toString(),
                    ),
                ).useCursor { cursor ->
                    var emitted = 0
                    // Reading stops after 2048 emitted rows; rows beyond a channel's 128 are read
                    // but not counted, and channels with no rows never appear in the result.
                    while (cursor.moveToNext() && emitted < 2048) {
                        EpgChannelId.from(cursor.getString(0))?.let { channelId ->
                            val bucket = result.getOrPut(channelId) { mutableListOf() }
                            if (bucket.size < 128) {
                                val start = cursor.getLong(1)
                                val stop = cursor.getLong(2)
                                val title = cursor.getString(3)
                                bucket +=
                                    LiveGuideProgramme(
                                        id = "$start:$stop:$title",
                                        title = title,
                                        startMillis = start,
                                        stopMillis = stop,
                                        subtitle = cursor.getStringOrNull(4)?.trim()?.takeIf(String::isNotEmpty)?.take(160),
                                        synopsis =
                                            cursor
                                                .getStringOrNull(5)
                                                ?.trim()
                                                ?.takeIf(String::isNotEmpty)
                                                ?.take(320),
                                    )
                                emitted += 1
                            }
                        }
                    }
                }
            result
        }

    /**
     * Spans the active generation from its earliest start to its latest stop.
     */
    override suspend fun coverage(connectionId: ConnectionId): EpgCoverage? =
        io {
            val generation = cacheInfoBlocking(connectionId)?.generation ?: return@io null
            readableDatabase
                .rawQuery(
                    "SELECT MIN(start_at),MAX(stop_at) FROM epg_programmes " +
                        "WHERE connection_id=? AND generation=?",
                    arrayOf(connectionId.value, generation.toString()),
                ).useCursor { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                        // MIN and MAX return NULL over no rows, so a generation without programmes
                        // yields null.
                        EpgCoverage(generation, cursor.getLong(0), cursor.getLong(1))
                    } else {
                        null
                    }
                }
        }

    /**
     * Programmes overlapping [fromMillis, toMillis) on one channel, earliest first.
     */
    override suspend fun programmes(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        fromMillis: Long,
        toMillis: Long,
        limit: Int,
    ): List<EpgProgramme> =
        io {
            // An empty or inverted range, or a limit outside 1..512, returns an empty list without
            // querying.
            if (toMillis <= fromMillis || limit !in 1..512) {
                return@io emptyList()
            }
            query(
                connectionId,
                channelId,
                "start_at < ? AND stop_at > ?",
                arrayOf(toMillis.toString(), fromMillis.toString()),
                "start_at ASC",
                limit,
            )
        }

    /**
     * The stored guide range of [connectionId] for the search screen; throws when no guide is
     * stored.
     */
    suspend fun lookupArchive(connectionId: ConnectionId): EpgCoverage = checkNotNull(coverage(connectionId))

    /**
     * Makes folded search columns available for the active generation before search is used,
     * returning NO_CACHE when no guide is stored.
     */
    override suspend fun prepareSearch(connectionId: ConnectionId): EpgSearchReadiness =
        withContext(Dispatchers.IO) {
            val generation = cacheInfoBlocking(connectionId)?.generation ?: return@withContext EpgSearchReadiness.NO_CACHE
            // The flag is read from the cache row itself, so a generation activated through
            // activateGeneration reports READY at once.
            val indexed =
                readableDatabase
                    .rawQuery(
                        "SELECT search_indexed FROM epg_cache WHERE connection_id=?",
                        arrayOf(connectionId.value),
                    ).useCursor { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }
            if (indexed) return@withContext EpgSearchReadiness.READY

            // Backfill the folded columns in rowid batches; each batch commits on its own and
            // cancellation is checked between batches.
            var lastRowId = 0L
            // lastRowId only rises, so each row is visited at most once even if its title_norm is
            // still NULL after the update.
            while (true) {
                // Earlier batches are already committed when cancellation hits, so a later call
                // resumes with the rows still holding NULL.
                coroutineContext.ensureActive()
                val batch =
                    ArrayList<Array<Any?>>(SEARCH_BACKFILL_BATCH)
                // Reading and updating a batch happen in one transaction, so a failing update
                // leaves none of that batch's folded values written.
                writableDatabase.transaction { db ->
                    db
                        .rawQuery(
                            "SELECT rowid,title,subtitle,substr(description,1,600) FROM epg_programmes " +
                                "WHERE rowid>? AND connection_id=? AND generation=? AND title_norm IS NULL " +
                                "ORDER BY rowid LIMIT $SEARCH_BACKFILL_BATCH",
                            arrayOf(lastRowId.toString(), connectionId.value, generation.toString()),
                        ).useCursor { cursor ->
                            while (cursor.moveToNext()) {
                                lastRowId = cursor.getLong(0)
                                // Each entry holds rowid, title, subtitle and the 600-character
                                // description prefix, indexed by the casts below.
                                batch += arrayOf(lastRowId, cursor.getString(1), cursor.getStringOrNull(2), cursor.getStringOrNull(3))
                            }
                        }
                    batch.forEach { row ->
                        db.execSQL(
                            "UPDATE epg_programmes SET title_norm=?,subtitle_norm=?,desc_norm=? WHERE rowid=?",
                            arrayOf(
                                EpgSearchText.fold(row[1] as String?),
                                EpgSearchText.fold(row[2] as String?),
                                EpgSearchText.fold(row[3] as String?),
                                row[0],
                            ),
                        )
                    }
                }
                // A batch with no rows ends the sweep; its transaction committed nothing.
                if (batch.isEmpty()) break
            }
            // The active_generation condition keeps the flag off when another generation was
            // activated while the sweep ran.
            writableDatabase.execSQL(
                "UPDATE epg_cache SET search_indexed=1 WHERE connection_id=? AND active_generation=?",
                arrayOf(connectionId.value, generation.toString()),
            )
            EpgSearchReadiness.READY
        }

    /**
     * A second GenerationChanged is not caught and reaches the caller.
     */
    override suspend fun search(spec: EpgProgrammeSearchSpec): EpgProgrammeSearchPage =
        withContext(Dispatchers.IO) {
            // A generation change during the search is retried once.
            try {
                querySearch(spec)
            } catch (_: GenerationChanged) {
                querySearch(spec)
            }
        }

    /**
     * The blocking search runs inside the suspension itself, and runCatching resumes the
     * continuation with either the page or the thrown error, so GenerationChanged reaches search's
     * catch.
     */
    private suspend fun querySearch(spec: EpgProgrammeSearchSpec): EpgProgrammeSearchPage =
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // Cancelling the coroutine interrupts the running query.
            continuation.invokeOnCancellation { signal.cancel() }
            // invokeOnCancellation is registered before the search starts, so a cancellation
            // during the query cancels the signal passed to rawQuery.
            continuation.resumeWith(
                runCatching {
                    try {
                        // Fails fast when cancellation came before any query ran.
                        signal.throwIfCanceled()
                        searchBlocking(spec, signal)
                    } catch (error: OperationCanceledException) {
                        // OperationCanceledException is rethrown as the CancellationException
                        // coroutines use, so the caller sees an ordinary cancellation.
                        throw CancellationException("EPG search cancelled").apply { initCause(error) }
                    }
                },
            )
        }

    /** Runs the search chunk by chunk over the scope channel ids. */
    private fun searchBlocking(
        spec: EpgProgrammeSearchSpec,
        cancel: CancellationSignal,
    ): EpgProgrammeSearchPage {
        // An empty scope or a non-positive limit returns an empty page without reading the
        // database.
        if (spec.scopeChannelIds.isEmpty() || spec.limit <= 0) {
            return EpgProgrammeSearchPage(emptyList(), hasMore = false, totalMatches = 0, totalIsLowerBound = false)
        }
        // The generation read here is compared again after all chunks to detect a concurrent
        // activation.
        val generation =
            cacheInfoBlocking(spec.connectionId)?.generation
                ?: return EpgProgrammeSearchPage(emptyList(), hasMore = false, totalMatches = 0, totalIsLowerBound = false)

        // One row beyond offset+limit per chunk decides hasMore.
        val fetchCap = (spec.offset + spec.limit + 1).coerceAtMost(501)
        // rows collects every chunk's results before the global sort and paging.
        val rows = ArrayList<EpgSearchRow>()
        // total sums the per-chunk counts, each capped at 501.
        var total = 0
        // 320 scope ids become chunks of 150, 150 and 20, one SELECT each plus one count each when
        // counting is asked for.
        for (chunk in spec.scopeChannelIds.distinct().chunked(SEARCH_CHUNK)) {
            cancel.throwIfCanceled()
            // chunkSet lets buildSelect keep only a term's channel ids that belong to this chunk.
            val chunkSet = chunk.toHashSet()
            val sql = StringBuilder()
            val args = ArrayList<String>()
            buildSelect(spec, chunk, chunkSet, sql, args, generation)
            // Each chunk returns its own best fetchCap rows; for offset 40 and limit 20 that is
            // 61, and for offset 490 and limit 20 it stops at 501.
            sql.append(" ORDER BY b,r,k,epg_channel_id,title,stop_at LIMIT ").append(fetchCap)
            // The cancellation signal is handed to the query, so cancelling the coroutine
            // interrupts it.
            readableDatabase.rawQuery(sql.toString(), args.toTypedArray(), cancel).useCursor { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with a channel id that EpgChannelId.from rejects are skipped.
                    val channelId = EpgChannelId.from(cursor.getString(0)) ?: continue
                    rows +=
                        EpgSearchRow(
                            epgChannelId = channelId,
                            startMillis = cursor.getLong(1),
                            stopMillis = cursor.getLong(2),
                            title = cursor.getString(3),
                            subtitle = cursor.getStringOrNull(4),
                            synopsis = cursor.getStringOrNull(5),
                            bucket = cursor.getInt(6),
                            rank = cursor.getInt(7),
                            sortTime = cursor.getLong(8),
                        )
                }
            }
            // The count reuses the same WHERE clause through buildSelect with countOnly, so it
            // counts the same matches the SELECT sees.
            if (spec.countTotal) {
                val countSql = StringBuilder("SELECT COUNT(*) FROM (")
                val countArgs = ArrayList<String>()
                buildSelect(spec, chunk, chunkSet, countSql, countArgs, generation, countOnly = true)
                // The LIMIT inside the subquery stops counting after 501 rows per chunk.
                countSql.append(" LIMIT ").append(501).append(")")
                total +=
                    readableDatabase.rawQuery(countSql.toString(), countArgs.toTypedArray(), cancel).useCursor { cursor ->
                        if (cursor.moveToFirst()) cursor.getInt(0) else 0
                    }
            }
        }

        // Recheck before shaping: a racing activation during the scopes must not reach the caller.
        val current = cacheInfoBlocking(spec.connectionId)
        // A missing cache row counts as a change too, and the exception leads search to run the
        // whole search again once.
        if (current == null || current.generation != generation) throw GenerationChanged()

        // EpgSearchOrdering sets the final order across chunks, since each chunk was ordered only
        // within itself.
        rows.sortWith(EpgSearchOrdering)
        // For offset 40 and limit 20 with 61 rows, 21 remain, 20 are returned and hasMore is true.
        val page = rows.drop(spec.offset)
        // Totals above 500 are reported as 500, flagged as a lower bound.
        val totalIsLowerBound = spec.countTotal && total > 500
        return EpgProgrammeSearchPage(
            rows = page.take(spec.limit),
            hasMore = page.size > spec.limit,
            totalMatches = if (spec.countTotal) total.coerceAtMost(500) else null,
            totalIsLowerBound = totalIsLowerBound,
        )
    }

    /**
     * Appends SQL and its bound arguments in lockstep: every placeholder is followed by its
     * argument in the same order, which the caller relies on when binding args.
     */
    @Suppress("LongParameterList")
    private fun buildSelect(
        spec: EpgProgrammeSearchSpec,
        chunk: List<EpgChannelId>,
        chunkSet: Set<EpgChannelId>,
        sql: StringBuilder,
        args: MutableList<String>,
        generation: Long,
        countOnly: Boolean = false,
    ) {
        // The same now value is bound for every time comparison in the statement.
        val now = spec.nowMillis.toString()
        val fields = spec.textFields
        // countOnly keeps the FROM and WHERE parts but skips the ranking columns and their
        // arguments.
        if (countOnly) {
            sql.append("SELECT 1")
        } else {
            // b buckets rows: with now 1000, 900–1100 is 0 (on air), 1200–1300 is 1 (upcoming) and
            // 500–1000 is 2 (finished), since stop_at equal to now is not on air.
            sql
                .append("SELECT epg_channel_id,start_at,stop_at,title,subtitle,substr(description,1,320),")
                .append("CASE WHEN start_at<=? AND stop_at>? THEN 0 WHEN start_at>? THEN 1 ELSE 2 END AS b,")
            // The three now values bind the three placeholders of the b expression.
            repeat(3) { args += now }
            // r is the rank of the first selected text column matching every term.
            val textColumns =
                listOf(
                    ("title_norm" to EpgSearchField.TITLE) to 0,
                    ("subtitle_norm" to EpgSearchField.SUBTITLE) to 1,
                    ("desc_norm" to EpgSearchField.SYNOPSIS) to 2,
                ).filter { (column, _) -> column.second in fields && spec.terms.isNotEmpty() }
            when {
                // Without terms every row gets rank 0, so ordering falls to b and k.
                spec.terms.isEmpty() -> sql.append("0 AS r,")
                // Terms with no selected text field give rank 3; such rows can only pass the WHERE
                // through a channel-id match.
                textColumns.isEmpty() -> sql.append("3 AS r,")
                else -> {
                    // For example, a title missing a term while the subtitle holds every term
                    // ranks 1.
                    sql.append("CASE")
                    textColumns.forEach { (column, rank) ->
                        sql
                            .append(" WHEN ")
                            .append(spec.terms.joinToString(" AND ") { "instr(${column.first},?)>0" })
                            .append(" THEN ")
                            .append(rank)
                        // Each WHEN binds one folded term per instr placeholder it just appended.
                        spec.terms.forEach { args += it.folded }
                    }
                    sql.append(" ELSE 3 END AS r,")
                }
            }
            // k orders on-air and upcoming rows by start, finished rows by latest start first.
            sql.append("CASE WHEN start_at<=? AND stop_at>? THEN start_at WHEN start_at>? THEN start_at ELSE -start_at END AS k")
            // Three more now values bind the k expression's placeholders.
            repeat(3) { args += now }
        }

        // The base filter limits rows to the connection, the active generation and this chunk's
        // channels.
        sql.append(" FROM epg_programmes WHERE connection_id=? AND generation=? AND epg_channel_id IN (")
        sql.append(chunk.joinToString(",") { "?" }).append(")")
        args += spec.connectionId.value
        args += generation.toString()
        chunk.forEach { args += it.value }

        // The time filter reuses the b boundaries, so ON_AIR, UPCOMING and FINISHED select exactly
        // the rows of buckets 0, 1 and 2.
        when (spec.time) {
            EpgSearchTimeFilter.ON_AIR -> {
                sql.append(" AND start_at<=? AND stop_at>?")
                args += now
                args += now
            }
            EpgSearchTimeFilter.UPCOMING -> {
                sql.append(" AND start_at>?")
                args += now
            }
            EpgSearchTimeFilter.FINISHED -> {
                sql.append(" AND stop_at<=?")
                args += now
            }
            EpgSearchTimeFilter.ALL -> Unit
        }
        // toMillis and fromMillis independently bound the overlap; either may be null.
        spec.toMillis?.let {
            sql.append(" AND start_at<?")
            args += it.toString()
        }
        spec.fromMillis?.let {
            sql.append(" AND stop_at>?")
            args += it.toString()
        }

        // Each term must match a selected text column or name a channel of this chunk; terms are ANDed.
        spec.terms.forEach { term ->
            val columns = buildSelectTextColumns(fields)
            // A term matching channels outside this chunk contributes no channel clause here.
            val inScope = term.channelIds.filter(chunkSet::contains)
            val clauses = ArrayList<String>()
            columns.forEach {
                clauses += "instr($it,?)>0"
                args += term.folded
            }
            if (inScope.isNotEmpty()) {
                clauses += "epg_channel_id IN (${inScope.joinToString(",") { "?" }})"
                inScope.forEach { args += it.value }
            }
            // A term with no selected column and no channel here adds "AND (0)", so the chunk
            // returns nothing.
            sql.append(" AND (").append(if (clauses.isEmpty()) "0" else clauses.joinToString(" OR ")).append(")")
        }
    }

    /**
     * Maps the selected fields to their folded columns in title, subtitle, description order.
     */
    private fun buildSelectTextColumns(fields: Set<EpgSearchField>): List<String> =
        buildList {
            if (EpgSearchField.TITLE in fields) add("title_norm")
            if (EpgSearchField.SUBTITLE in fields) add("subtitle_norm")
            if (EpgSearchField.SYNOPSIS in fields) add("desc_norm")
        }

    /**
     * Builds the current and next programme of one channel from two separate queries.
     */
    private fun pair(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        now: Long,
    ): EpgProgrammePair {
        // If programmes overlap at now, the one with the latest start is taken as current.
        val current =
            query(connectionId, channelId, "start_at <= ? AND stop_at > ?", arrayOf(now.toString(), now.toString()), "start_at DESC", 1)
                .firstOrNull()
        // `next` starts at or after the current programme's end, or after now when nothing is on air.
        val next =
            query(
                connectionId,
                channelId,
                "start_at >= ?",
                arrayOf((current?.stop?.epochMilliseconds ?: now).toString()),
                "start_at ASC",
                1,
            ).firstOrNull()
        // Either side may be null; with no guide stored both are.
        return EpgProgrammePair(current, next)
    }

    /**
     * extra and its args are appended after the base clause, so its placeholders bind after
     * connection, generation and channel.
     */
    private fun query(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        extra: String,
        args: Array<String>,
        order: String,
        limit: Int,
    ): List<EpgProgramme> {
        // Resolving the generation per call means results come from whichever generation is active
        // at that moment.
        val generation = cacheInfoBlocking(connectionId)?.generation ?: return emptyList()
        return readableDatabase
            .query(
                "epg_programmes",
                arrayOf("epg_channel_id", "start_at", "stop_at", "title", "title_lang", "subtitle", "description", "categories"),
                "connection_id=? AND generation=? AND epg_channel_id=? AND $extra",
                arrayOf(connectionId.value, generation.toString(), channelId.value, *args),
                null,
                null,
                order,
                limit.toString(),
            ).useCursor { cursor -> buildList { while (cursor.moveToNext()) row(cursor)?.let(::add) } }
    }

    /**
     * Reads the single cache row; no row yields null, which readers treat as no stored guide.
     */
    private fun cacheInfoBlocking(connectionId: ConnectionId): EpgCacheInfo? =
        readableDatabase
            .rawQuery(
                "SELECT active_generation,downloaded_at,expires_at,channels,programmes,skipped FROM epg_cache WHERE connection_id=?",
                arrayOf(connectionId.value),
            ).useCursor { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    // Columns map as 1 to downloaded, 2 to expires and 0 to generation, with the
                    // summary built from the channel, skipped and programme counts.
                    EpgCacheInfo(
                        cursor.getLong(1),
                        cursor.getLong(2),
                        cursor.getLong(0),
                        EpgParseSummary(cursor.getInt(3), cursor.getInt(5), cursor.getInt(4)),
                    )
                }
            }

    /**
     * Returns null for an unparseable channel id, which the callers drop; only the title carries a
     * language.
     */
    private fun row(c: Cursor): EpgProgramme? {
        val channel = EpgChannelId.from(c.getString(0)) ?: return null
        return EpgProgramme(
            channelId = channel,
            start = EpgInstant(c.getLong(1)),
            stop = EpgInstant(c.getLong(2)),
            title = EpgLocalizedText(c.getString(3), c.getStringOrNull(4)),
            subtitle = c.getStringOrNull(5)?.let { EpgLocalizedText(it) },
            description = c.getStringOrNull(6)?.let { EpgLocalizedText(it) },
            categories = c.getStringOrNull(7)?.split('\u001F')?.filter(String::isNotEmpty)?.map { EpgLocalizedText(it) }.orEmpty(),
            null,
        )
    }

    /**
     * Moves each blocking database call off the caller's dispatcher onto the IO dispatcher.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * An exception from block skips setTransactionSuccessful, so endTransaction rolls back;
     * results leave through captured variables since block returns Unit.
     */
    private inline fun SQLiteDatabase.transaction(block: (SQLiteDatabase) -> Unit) {
        beginTransaction()
        try {
            block(this)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    // Thrown when the active generation changes while a search runs.
    @Suppress("SwallowedException")
    private class GenerationChanged : RuntimeException()

    /**
     * The cursor is closed even when block throws, and block's value is returned.
     */
    private inline fun <T> Cursor.useCursor(block: (Cursor) -> T): T = try {
        block(this)
    } finally {
        close()
    }

    /**
     * Checks isNull first so NULL columns come back as null rather than going through getString.
     */
    private fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

    /**
     * Constants shared by the schema, the backfill and the search code.
     */
    private companion object {
        // onUpgrade has a branch only for versions below 3.
        const val SCHEMA_VERSION = 3

        // Rows swept per backfill transaction; also the cancellation-check granularity.
        const val SEARCH_BACKFILL_BATCH = 1_000

        // Scope channel ids per search SELECT.
        const val SEARCH_CHUNK = 150
    }
}

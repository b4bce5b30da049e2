/*
 * Stores one trusted-time anchor as versioned JSON inside an encrypted licensing record, doing all
 * I/O on the IO dispatcher. read decodes the JSON, checks the version and basic value ranges, and
 * rebuilds the anchor; save writes every field back. Any exception on either path becomes
 * LicensingStorageException, so callers only ever see that one failure type. The companion builds
 * the production instance with fixed file and key names, and builds test instances whose names
 * carry a suffix so tests can create and destroy their own records.
 */
package com.melsazo.app.shared.license

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

public class AndroidTrustedTimeStore private constructor(
    private val record: LicensingEncryptedRecord,
) : TrustedTimeStore {
    override suspend fun read(): TrustedTimeAnchor? = withContext(Dispatchers.IO) {
        try {
            // A null from the record means nothing has been stored yet, so this returns null
            // instead of an error.
            val encoded = record.read() ?: return@withContext null
            val json = JSONObject(encoded)
            // A different version makes require throw. The catch below turns that into a storage
            // failure, so the fields are never parsed with the wrong layout.
            require(json.getInt("ver") == VERSION)
            // The anchor is only returned if the server time is positive, the elapsed time is not
            // negative, and the high-water mark is not behind the server time. For example, server
            // 1000 with high-water 900 is rejected.
            TrustedTimeAnchor(
                serverEpochMillis = json.getLong("serverEpochMillis"),
                observedElapsedMillis = json.getLong("observedElapsedMillis"),
                observedWallMillis = json.getLong("observedWallMillis"),
                bootCount = if (json.isNull("bootCount")) null else json.getLong("bootCount"),
                highWaterEpochMillis = json.getLong("highWaterEpochMillis"),
                hold = if (json.isNull("hold")) null else AuthoritativeAccessHold.valueOf(json.getString("hold")),
            ).also { anchor ->
                require(
                    anchor.serverEpochMillis > 0 &&
                        anchor.observedElapsedMillis >= 0 &&
                        anchor.highWaterEpochMillis >= anchor.serverEpochMillis,
                )
            }
        } catch (e: Exception) {
            // Missing keys, bad types, an unknown hold name passed to valueOf, and failed require
            // checks all end here. The original cause is dropped.
            throw LicensingStorageException()
        }
    }

    override suspend fun save(anchor: TrustedTimeAnchor): Unit = withContext(Dispatchers.IO) {
        try {
            // Absent bootCount and hold are written as JSONObject.NULL, which read's isNull checks
            // turn back into null. The keys must stay the same as in read.
            val json = JSONObject()
                .put("ver", VERSION)
                .put("serverEpochMillis", anchor.serverEpochMillis)
                .put("observedElapsedMillis", anchor.observedElapsedMillis)
                .put("observedWallMillis", anchor.observedWallMillis)
                .put("bootCount", anchor.bootCount ?: JSONObject.NULL)
                .put("highWaterEpochMillis", anchor.highWaterEpochMillis)
                .put("hold", anchor.hold?.name ?: JSONObject.NULL)
            record.write(json.toString())
        } catch (e: Exception) {
            throw LicensingStorageException()
        }
    }

    public companion object {
        /**
         * applicationContext is used so the store is not tied to a shorter-lived context.
         */
        public fun create(context: Context): AndroidTrustedTimeStore =
            AndroidTrustedTimeStore(
                LicensingEncryptedRecord(
                    context = context.applicationContext,
                    fileName = CURRENT_FILE_NAME,
                    keyAlias = CURRENT_KEY_ALIAS,
                ),
            )

        /**
         * The suffix goes into both the file name and the key alias, so each test gets its own
         * file and key.
         */
        internal fun createForTesting(context: Context, suffix: String): AndroidTrustedTimeStore {
            val outerSuffix = suffix
            return AndroidTrustedTimeStore(
                LicensingEncryptedRecord(
                    context = context.applicationContext,
                    fileName = "${TEST_FILE_NAME_PREFIX}$outerSuffix",
                    keyAlias = "${TEST_KEY_ALIAS_PREFIX}$outerSuffix",
                ),
            )
        }

        /**
         * Rebuilds the names that createForTesting uses for the same suffix, so its
         * destroyForTesting targets that test's storage; the suffixes must match.
         */
        internal fun destroyForTesting(context: Context, suffix: String): Unit {
            val outerSuffix = suffix
            LicensingEncryptedRecord(
                context = context.applicationContext,
                fileName = "${TEST_FILE_NAME_PREFIX}$outerSuffix",
                keyAlias = "${TEST_KEY_ALIAS_PREFIX}$outerSuffix",
            ).destroyForTesting()
        }

        /**
         * Written as "ver" and checked on read, so changing it makes existing records unreadable.
         */
        private const val VERSION = 1
        private const val CURRENT_FILE_NAME = "melsazo_licensing_time_v1"
        private const val CURRENT_KEY_ALIAS = "com.melsazo.app.licensing.time.v1"
        private const val TEST_FILE_NAME_PREFIX = "melsazo_licensing_time_test_"
        private const val TEST_KEY_ALIAS_PREFIX = "com.melsazo.app.licensing.time.test."
    }
}

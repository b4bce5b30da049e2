package com.melsazo.app.shared.catalog

/**
 * Larger values up to the millis bound are milliseconds, e.g. 1700000000000 becomes 1700000000;
 * zero or negative gives null.
 */
private const val MAX_PROVIDER_EPOCH_SECONDS = 253_402_300_799L
private const val MAX_PROVIDER_EPOCH_MILLIS = 253_402_300_799_999L

/**
 * Parses a provider timestamp given in Unix seconds or milliseconds and returns it in Unix
 * seconds; values outside both ranges yield null.
 */
internal fun parseProviderCatalogTimestamp(raw: String?): Long? =
    raw?.trim()?.toLongOrNull()?.let { value ->
        when (value) {
            in 1..MAX_PROVIDER_EPOCH_SECONDS -> value
            in (MAX_PROVIDER_EPOCH_SECONDS + 1)..MAX_PROVIDER_EPOCH_MILLIS -> value / 1_000L
            else -> null
        }
    }

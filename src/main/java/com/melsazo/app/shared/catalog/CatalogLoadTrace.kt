/*
 * Formats event and timing lines for one catalog load, tagged with the section and requestId, and
 * sends them to the logger. Elapsed times come from the injected clock, which defaults to always
 * returning zero.
 */
package com.melsazo.app.shared.catalog

class CatalogLoadTrace(
    private val section: String,
    private val requestId: Long,
    private val logger: CatalogLoadLogger = NoOpCatalogLoadLogger,
    private val elapsedRealtimeMillis: () -> Long = { 0L },
) {
    private val startedAtMillis = elapsedRealtimeMillis()

    fun now(): Long = elapsedRealtimeMillis()

    // Clamped at zero, so a clock reading below startMillis gives 0 rather than a negative
    // duration.
    fun elapsedSince(startMillis: Long): Long = (elapsedRealtimeMillis() - startMillis).coerceAtLeast(0L)

    fun event(name: String, vararg fields: Pair<String, Any?>) {
        // Null values print as none; for example "count" to 3 and "err" to null give the suffix "
        // count=3 err=none".
        val suffix = if (fields.isEmpty()) "" else fields.joinToString(
            prefix = " ",
            separator = " ",
        ) { (key, value) -> "$key=${value ?: "none"}" }
        logger.debug("$section $name requestId=$requestId$suffix")
    }

    fun totalElapsedMillis(): Long = elapsedSince(startedAtMillis)

    /**
     * Runs [block] and then records [name] with [fields] and the milliseconds it took, also when
     * it throws.
     */
    inline fun <T> measure(name: String, vararg fields: Pair<String, Any?>, block: () -> T): T {
        val startMillis = now()
        try {
            return block()
        } finally {
            // Runs in finally, so a failed block is still logged with its elapsed time before the
            // exception continues.
            event(name, *fields, "elapsedMs" to elapsedSince(startMillis))
        }
    }
}

package com.melsazo.app.shared.telemetry

/**
 * One app session: [start] gives it a fresh id and sends the start event, [end] sends the end
 * event with the elapsed duration and clears the id. [id] is null between sessions.
 */
internal class TelemetrySession(
    private val uuid: () -> String,
    private val elapsedMillis: () -> Long,
    val emit: (TelemetryData) -> Unit,
) {
    var id: String? = null
        private set
    private var startedAt: Long = 0L

    fun start() {
        // A running session is kept, so a repeated start sends nothing.
        if (id != null) return
        val sessionId = uuid()
        id = sessionId
        startedAt = elapsedMillis()
        emit(TelemetryData.SessionStart(sessionId))
    }

    fun end() {
        val sessionId = id ?: return
        id = null
        emit(TelemetryData.SessionEnd(sessionId, (elapsedMillis() - startedAt).boundedSeconds()))
    }
}

/**
 * Milliseconds as whole seconds, counted from zero and capped at one week.
 */
internal fun Long.boundedSeconds(): Int = (coerceIn(0L, 604_800_000L) / 1_000L).toInt()

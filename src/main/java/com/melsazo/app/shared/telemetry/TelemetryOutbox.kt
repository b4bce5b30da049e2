/*
 * Buffers telemetry events in a channel of capacity 64 so callers of offer never suspend, while
 * run, called from one coroutine, drains them in order to a sender and reports dropped or failed
 * events through diagnose.
 */
package com.melsazo.app.shared.telemetry

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class TelemetryOutbox(
    private val diagnose: (TelemetryDiagnostic) -> Unit = {}
) {
    private val events = Channel<TelemetryEvent>(64)

    fun offer(event: TelemetryEvent) {
        // trySend fails when 64 events are already waiting or the channel is closed; the event is
        // then dropped and only reported.
        if (events.trySend(event).isFailure) {
            diagnose(TelemetryDiagnostic.QueueFull)
        }
    }

    suspend fun run(sender: TelemetrySender) {
        for (event in events) {
            try {
                sender.send(event)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling run stops the loop instead of being counted as a
                // failed send.
                throw e
            } catch (e: Exception) {
                diagnose(TelemetryDiagnostic.Failed)
            }
            currentCoroutineContext().ensureActive()
        }
    }
}

/*
 * Runs one background calculation at a time for a bound scope and publishes only the newest
 * result. Each submit cancels the running job and bumps a request counter. A finished job
 * publishes only if the counter still equals its token, so a late result from an older submit is
 * dropped. bind must come before submit.
 */
package com.melsazo.app.shared.presentation.catalog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one projection pipeline: a fresh cancellable coroutine that calculates on a
 * single-threaded worker, a cancellation checkpoint handed to the calculation, and a
 * request counter that prevents stale publication.
 */
class CatalogProjection<T : Any> {
    private var request = 0L
    private var job: Job? = null
    private var scope: CoroutineScope? = null
    private var observer: ((T) -> Unit)? = null
    private var worker: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    internal val isBound: Boolean
        get() = scope != null

    fun bind(
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        onPublished: (T) -> Unit,
    ) {
        clear()
        // A parallelism of one keeps calculations from running side by side on the worker.
        worker = dispatcher.limitedParallelism(1)
        this.scope = scope
        observer = onPublished
    }

    fun unbind() {
        clear()
        scope = null
        observer = null
    }

    internal fun clear() {
        // Bumping the counter invalidates any job that still reaches its publish check.
        request += 1L
        job?.cancel()
        job = null
    }

    internal fun submit(
        isCurrent: () -> Boolean,
        calculate: (checkpoint: () -> Unit) -> T,
        commit: (T) -> T,
    ) {
        // Throws IllegalStateException when unbound.
        val boundScope = checkNotNull(scope)
        clear()
        val token = request
        job = boundScope.launch {
            val result = withContext(worker) {
                calculate {
                    // Throws CancellationException once this job is cancelled, so calculate stops
                    // at its next checkpoint call.
                    coroutineContext.ensureActive()
                }
            }
            if (request == token && isCurrent()) {
                observer?.invoke(commit(result))
            }
        }
    }
}

/*
 * Coordinates update checks: check() loads the stored cache once, publishes a prompt from it, and
 * fetches a new manifest only when the cache is not fresh or a Required decision has not yet been
 * confirmed online in this instance. The cache, flags and activeCheck are changed only under one
 * mutex. A new check cancels the previous one, and only the latest check may store its result.
 * later() records a deferral of an Optional prompt, and publish() turns the cache into state,
 * hiding a Required prompt until a fetch has succeeded.
 */
package com.melsazo.app.shared.updates

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UpdateCoordinator(
    private val source: UpdateSource,
    private val store: UpdateStore,
    private val installedVersionCode: Int,
    private val nowMillis: () -> Long,
    private val diagnostics: UpdateDiagnostics = UpdateDiagnostics {},
) {
    private val mutex = Mutex()
    private var loaded = false
    // Stays false until a fetch succeeds; while false, a cached Required decision is hidden and
    // always forces a fetch.
    private var onlineValidatedInSession = false
    private var cache = UpdateCache()
    private var activeCheck: Job? = null
    private val mutableState = MutableStateFlow<UpdatePrompt>(UpdatePrompt.None)
    val state: StateFlow<UpdatePrompt> = mutableState.asStateFlow()

    // Checks are spaced one day (86 400 000 ms) apart.
    fun nextCheckDelayMillis(): Long {
        val lastCheck = cache.lastValidCheckAt ?: return 86_400_000L
        val now = nowMillis()
        // A negative or future timestamp gives a full day rather than a shorter wait.
        if (lastCheck < 0L || now < lastCheck) return 86_400_000L
        val elapsed = now - lastCheck
        // Example: checked 20 000 000 ms ago gives 86 400 000 - 20 000 000 = 66 400 000 ms.
        return if (elapsed >= 86_400_000L) 86_400_000L else 86_400_000L - elapsed
    }

    suspend fun check() = coroutineScope {
        val job = coroutineContext[Job]
        try {
            val shouldSkipFetch = mutex.withLock {
                // Cancelling the previous check and claiming activeCheck makes this newest call
                // the only one allowed to write.
                activeCheck?.cancel()
                activeCheck = job
                // If the read fails, loaded stays false, so the next check tries reading again
                // while the current cache is kept.
                if (!loaded) {
                    try {
                        cache = store.read()
                        loaded = true
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        diagnostics.record(UpdateDiagnostic.StorageFailed)
                    }
                }
                publish()
                val requiredPendingValidation = !onlineValidatedInSession && cache.manifest?.let {
                    decideUpdate(installedVersionCode, it) == UpdateDecision.Required
                } == true
                // The fetch is skipped only when the cache is fresh and no Required decision still
                // awaits online confirmation.
                isUpdateCacheFresh(cache, nowMillis()) && !requiredPendingValidation
            }
            if (shouldSkipFetch) {
                diagnostics.record(UpdateDiagnostic.CacheSkipped)
                return@coroutineScope
            }
            diagnostics.record(UpdateDiagnostic.RequestStarted)
            val manifest = source.fetch()
            // Checked here and again under the lock, so a check cancelled during the fetch never
            // updates the cache.
            coroutineContext.ensureActive()
            mutex.withLock {
                coroutineContext.ensureActive()
                // A newer check has taken over; its result wins.
                if (activeCheck != job) return@coroutineScope
                val now = nowMillis()
                try {
                    store.saveValid(manifest, now)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    diagnostics.record(UpdateDiagnostic.StorageFailed)
                }
                // The in-memory cache takes the manifest even when saving it failed.
                cache = cache.copy(manifest = manifest, lastValidCheckAt = now)
                loaded = true
                onlineValidatedInSession = true
                diagnostics.record(UpdateDiagnostic.ManifestValid)
                publish()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed fetch leaves the cache and published state as they were.
            diagnostics.record(UpdateDiagnostic.FetchFailed)
        } finally {
            // NonCancellable lets a cancelled check still release its claim; a newer owner is
            // never cleared.
            withContext(NonCancellable) {
                mutex.withLock {
                    if (activeCheck == job) activeCheck = null
                }
            }
        }
    }

    suspend fun later(versionCode: Int) {
        mutex.withLock {
            // Only an Optional prompt for the same version can be deferred; any other call does
            // nothing.
            val prompt = mutableState.value as? UpdatePrompt.Optional ?: return
            if (prompt.manifest.latestVersionCode != versionCode) return
            val now = nowMillis()
            try {
                store.saveLater(versionCode, now)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                diagnostics.record(UpdateDiagnostic.StorageFailed)
            }
            cache = cache.copy(lastPromptedVersionCode = versionCode, lastPromptedAt = now)
            diagnostics.record(UpdateDiagnostic.Later)
            publish()
        }
    }

    private fun publish() {
        val prompt = updatePrompt(cache, installedVersionCode, nowMillis())
        // Reached from both load and fetch paths, so a Required prompt appears only after this
        // instance has validated online.
        if (prompt is UpdatePrompt.Required && !onlineValidatedInSession) {
            mutableState.value = UpdatePrompt.None
            return
        }
        mutableState.value = prompt
        val manifest = cache.manifest ?: return
        diagnostics.record(
            when (decideUpdate(installedVersionCode, manifest)) {
                UpdateDecision.UpToDate -> UpdateDiagnostic.UpToDate
                UpdateDecision.Optional -> UpdateDiagnostic.Optional
                UpdateDecision.Required -> UpdateDiagnostic.Required
            },
        )
    }
}

/*
 * Drives UpdateCoordinator with a mock source that returns one fixed body and status, an in-memory
 * store and an installed version code of 11, then inspects state after check() and later(). It
 * covers the choice among Optional, Required and None, a snooze of UPDATE_LATER_MILLIS that
 * applies to a single version, and invalid or failed fetches that leave None and report
 * FetchFailed. It also checks that a cached required manifest stays hidden until a fetch confirms
 * it.
 */
package com.melsazo.app.shared.updates

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric keeps coroutines' Android detection (on exceptions) inside the sandbox. */
@RunWith(RobolectricTestRunner::class)
class UpdateCoordinatorTest {
    /**
     * Keeps the cache in a public var so tests can read it. saveValid replaces the manifest and
     * check time, and saveLater replaces the prompted version and time, each through copy so the
     * other fields stay as they were.
     */
    private class MemoryStore(var cache: UpdateCache = UpdateCache()) : UpdateStore {
        override suspend fun read() = cache
        override suspend fun saveValid(manifest: UpdateManifest, checkedAt: Long) {
            cache = cache.copy(manifest = manifest, lastValidCheckAt = checkedAt)
        }
        override suspend fun saveLater(versionCode: Int, promptedAt: Long) {
            cache = cache.copy(lastPromptedVersionCode = versionCode, lastPromptedAt = promptedAt)
        }
    }

    /**
     * Builds a manifest body from the latest and minimum codes, with an https URL unless one is
     * given.
     */
    private fun manifestJson(latest: Int, minimum: Int, url: String = "https://downloads.test/tv.apk") =
        """{"latestVersionCode":$latest,"latestVersionName":"3.$latest","minimumVersionCode":$minimum,""" +
            """"downloadUrl":"$url","publishedAt":"2026-01-10T12:00:00Z","releaseNotes":["Faster guide"]}"""

    /**
     * The installed code is always 11, and the clock is fixed at 1_000L unless a lambda is passed.
     */
    private fun coordinator(
        body: String,
        store: UpdateStore = MemoryStore(),
        now: () -> Long = { 1_000L },
        status: HttpStatusCode = HttpStatusCode.OK,
        diagnostics: UpdateDiagnostics = UpdateDiagnostics {},
    ) = UpdateCoordinator(
        source = KtorUpdateSource(HttpClient(MockEngine { respond(body, status) })),
        store = store,
        installedVersionCode = 11,
        nowMillis = now,
        diagnostics = diagnostics,
    )

    @Test
    fun fetchedManifestDecidesOptionalRequiredOrNothing() = runBlocking {
        // latest 12 is above 11 and minimum 1 is at most 11, which gives Optional.
        val optional = coordinator(manifestJson(latest = 12, minimum = 1)).apply { check() }
        assertTrue(optional.state.value is UpdatePrompt.Optional)
        // minimum 12 is above the installed 11, which makes the update Required.
        val required = coordinator(manifestJson(latest = 12, minimum = 12)).apply { check() }
        assertTrue(required.state.value is UpdatePrompt.Required)
        // latest 11 equals the installed code, so no prompt is shown.
        val current = coordinator(manifestJson(latest = 11, minimum = 1)).apply { check() }
        assertEquals(UpdatePrompt.None, current.state.value)
    }

    @Test
    fun laterSnoozesOnlyThatVersionFor72Hours() = runBlocking {
        val store = MemoryStore()
        var now = 1_000L
        val updates = coordinator(manifestJson(latest = 12, minimum = 1), store, { now })
        updates.check()
        updates.later(12)
        assertEquals(UpdatePrompt.None, updates.state.value)
        assertEquals(12, store.cache.lastPromptedVersionCode)

        val snoozed = store.cache
        // The same snoozed cache, now offering version 13, still prompts 60 s later, because the
        // snooze covers only version 12.
        val newer = snoozed.copy(manifest = parseUpdateManifest(manifestJson(latest = 13, minimum = 1)))
        assertTrue(updatePrompt(newer, 11, now + 60_000L) is UpdatePrompt.Optional)
        // One ms before UPDATE_LATER_MILLIS has passed the prompt stays hidden; at exactly that
        // span it returns.
        assertEquals(UpdatePrompt.None, updatePrompt(snoozed, 11, now + UPDATE_LATER_MILLIS - 1))
        assertTrue(updatePrompt(snoozed, 11, now + UPDATE_LATER_MILLIS) is UpdatePrompt.Optional)

        // A required update cannot be put off.
        now = 2_000L
        val required = coordinator(manifestJson(latest = 12, minimum = 12), MemoryStore(), { now })
        required.check()
        required.later(12)
        assertTrue(required.state.value is UpdatePrompt.Required)
    }

    @Test
    fun invalidManifestOrFailedFetchShowsNoPrompt() = runBlocking {
        val recorded = mutableListOf<UpdateDiagnostic>()
        // Each body is rejected for a different reason: an http URL, a minimum of 13 above the
        // latest of 12, a version code given as a string, missing fields, and a body one byte over
        // MAX_UPDATE_MANIFEST_BYTES.
        val bad = listOf(
            manifestJson(latest = 12, minimum = 1, url = "http://downloads.test/tv.apk"),
            manifestJson(latest = 12, minimum = 13),
            manifestJson(latest = 12, minimum = 1).replace("\"latestVersionCode\":12", "\"latestVersionCode\":\"12\""),
            """{"latestVersionCode":12}""",
            "x".repeat(MAX_UPDATE_MANIFEST_BYTES + 1),
        )
        for (body in bad) {
            val updates = coordinator(body, diagnostics = { recorded += it }).apply { check() }
            // The first 60 characters of the body serve as the assertion message, naming the case
            // that failed.
            assertEquals(body.take(60), UpdatePrompt.None, updates.state.value)
        }
        val serverError = coordinator(manifestJson(12, 1), status = HttpStatusCode.InternalServerError).apply { check() }
        assertEquals(UpdatePrompt.None, serverError.state.value)
        // The 500 case uses the default diagnostics, so recorded holds exactly one FetchFailed for
        // each bad body.
        assertEquals(List(bad.size) { UpdateDiagnostic.FetchFailed }, recorded.filter { it == UpdateDiagnostic.FetchFailed })

        // A cached required manifest is shown only once a fetch in this session confirms it.
        val cached = MemoryStore(UpdateCache(parseUpdateManifest(manifestJson(12, 12)), lastValidCheckAt = 900L))
        // The "{}" body does not yield a valid manifest, so the cached required one is never
        // confirmed.
        val offline = coordinator("{}", cached).apply { check() }
        assertEquals(UpdatePrompt.None, offline.state.value)
    }
}

/*
 * Runs the app's update check inside the full app harness and watches what the user sees and what
 * gets copied to the clipboard. Each test seeds a manifest in the updates store or serves one
 * through a Ktor MockEngine client that records every requested URL. An optional update offers
 * Download and Later, and Later stores the prompted version. A required update blocks Home. A
 * manifest whose download link is not HTTPS produces no prompt at all.
 */
package com.melsazo.app

import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import com.melsazo.app.shared.updates.UpdateManifest
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Update jobs from the running app behind the gate: the app's own update
 * check reads a manifest cached in its store, or one served by a Ktor MockEngine client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHarness.TV)
class UpdatesJobsTest {
    @get:Rule val app = AppHarness()

    /**
     * URLs requested through the mock client, in order, so a test can check that the online check
     * happened and how often.
     */
    private val served = mutableListOf<String>()

    /**
     * Latest version code 12. The minimum decides the outcome: 1 makes version 12 optional, and 12
     * makes it required.
     */
    private fun manifest(minimum: Int, url: String = DOWNLOAD) =
        """{"latestVersionCode":12,"latestVersionName":"3.1.0","minimumVersionCode":$minimum,""" +
            """"downloadUrl":"$url","publishedAt":"2026-02-01T00:00:00Z","releaseNotes":["Faster guide"]}"""

    /**
     * Records each request's URL and answers every request with the same body.
     */
    private fun serving(body: String) = HttpClient(MockEngine { request -> served += request.url.toString(); respond(body) })

    /**
     * Download copies the address to the clipboard, so the first clip item's text shows what was
     * handed on. It is null when nothing was copied.
     */
    private fun handedOn() =
        (app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Saved with the current time, so the cached manifest counts as recent. Compare the 0L
     * timestamp in the last test, which makes the app fetch again.
     */
    private fun cache(minimum: Int) = runBlocking {
        app.stores.updates.saveValid(UpdateManifest(12, "3.1.0", minimum, DOWNLOAD, "2026-02-01T00:00:00Z", listOf("Faster guide")), System.currentTimeMillis())
    }

    @Test
    fun optionalUpdateOffersDownloadAndLaterSnoozesThatVersion() {
        app.saveXtream("Living room")
        cache(minimum = 1)
        app.start()
        app.waitForText("Version 3.1.0 is available")
        // Focus returns to Home first so that one Up press reaches the update card.
        app.home()
        // Up from home to the card: Download hands the address on (copied, then a browser).
        app.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        assertEquals(DOWNLOAD, handedOn())
        // Right moves to the second button, Later. Pressing it hides the prompt and records
        // version 12 as already prompted.
        app.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        app.waitUntil { !app.shows("Version 3.1.0 is available") }
        assertEquals(12, runBlocking { app.stores.updates.read().lastPromptedVersionCode })
    }

    @Test
    fun requiredUpdateBlocksTheAppAfterTheOnlineCheck() {
        app.saveXtream("Living room")
        cache(minimum = 12)
        app.start(updateClient = serving(manifest(minimum = 12)))
        app.waitForText("Update required")
        // Exactly one request reaches the manifest address before the required screen appears.
        assertEquals(listOf("https://app.example/updates/tv/latest.json"), served)
        assertFalse(app.shows("Open Live TV"))
        // On the required screen Download already has focus, so a single center press copies the
        // address.
        app.press(KEYCODE_DPAD_CENTER)
        assertEquals(DOWNLOAD, handedOn())
    }

    @Test
    fun manifestWithAPlainHttpDownloadShowsNoPrompt() {
        app.saveXtream("Living room")
        // The installed version's manifest, checked long ago: the app asks again.
        runBlocking { app.stores.updates.saveValid(UpdateManifest(11, "3.0.1", 1, DOWNLOAD, "2026-01-01T00:00:00Z", emptyList()), 0L) }
        // The served manifest requires version 12 but points at a plain http address. The app
        // still shows Home, with neither the required screen nor the optional prompt.
        app.start(updateClient = serving(manifest(minimum = 12, url = "http://updates.example/download/tv")))
        // Waiting for a recorded request proves the check ran before the absence of any prompt is
        // asserted.
        app.waitUntil { served.isNotEmpty() }
        app.waitForText("Open Live TV")
        assertTrue(!app.shows("Update required") && !app.shows("is available"))
    }

    private companion object {
        /**
         * Shared by the cached and served manifests, and compared with the clipboard after
         * Download.
         */
        const val DOWNLOAD = "https://updates.example/download/tv"
    }
}

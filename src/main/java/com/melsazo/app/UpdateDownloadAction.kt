/*
 * Copies an HTTPS update URL to the clipboard and opens it externally, and returns null on success
 * or a fallback describing what the user can do instead.
 */
package com.melsazo.app

import com.melsazo.app.shared.updates.isHttpsUpdateUrl
import java.util.concurrent.CancellationException

fun performUpdateDownload(
    url: String,
    copyToClipboard: (String) -> Unit,
    openExternally: (String) -> Unit,
): UpdateDownloadFallback? {
    // Non-HTTPS URLs are neither copied nor opened.
    if (!isHttpsUpdateUrl(url)) {
        return UpdateDownloadFallback.NoBrowser
    }

    var copied = false
    try {
        copyToClipboard(url)
        copied = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        copied = false
    }

    return try {
        openExternally(url)
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Tells the caller whether the copy succeeded, so it can choose the right message.
        if (copied) UpdateDownloadFallback.NoBrowserCopied else UpdateDownloadFallback.NoBrowser
    }
}

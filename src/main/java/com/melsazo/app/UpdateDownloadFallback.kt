/*
 * Tells the user how an update link could not be opened.
 */
package com.melsazo.app

enum class UpdateDownloadFallback {
    NoBrowserCopied,
    NoBrowser,
}

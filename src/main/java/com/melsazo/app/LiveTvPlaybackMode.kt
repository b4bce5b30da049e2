/*
 * Playback modes in which each fullscreen mode records its origin, so leaving fullscreen returns
 * Preview or None.
 */
package com.melsazo.app

enum class LiveTvPlaybackMode {
    None,
    Preview,
    FullscreenFromPreview,
    FullscreenFromGuide,
    ;

    val isFullscreen: Boolean
        get() = this == FullscreenFromPreview || this == FullscreenFromGuide

    fun returnFromFullscreen(): LiveTvPlaybackMode =
        when (this) {
            FullscreenFromPreview -> Preview
            FullscreenFromGuide -> None
            // Non-fullscreen modes return themselves, so a second call changes nothing.
            None, Preview -> this
        }
}

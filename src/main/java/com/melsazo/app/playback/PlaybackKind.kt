/*
 * Tells the two playback kinds, Live and Vod, apart as an enum.
 */
package com.melsazo.app.playback

enum class PlaybackKind {
    Live,
    Vod,
}

/*
 * Tells whether a subtitle is text, bitmap or of unknown kind.
 */
package com.melsazo.app.playback

enum class SubtitleKind { Text, Bitmap, Unknown }

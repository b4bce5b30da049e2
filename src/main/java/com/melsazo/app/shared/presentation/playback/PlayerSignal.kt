/*
 * Four player signals: buffering, playing, paused and failure.
 */
package com.melsazo.app.shared.presentation.playback

enum class PlayerSignal { Buffering, Playing, Paused, Failure }

/*
 * Six playback phases, running from resolving through playing and paused to failure.
 */
package com.melsazo.app

internal enum class OnDemandPlaybackPhase { Resolving, Preparing, Buffering, Playing, Paused, Failure }

/*
 * Five on-demand player controls, declared from previous episode to next episode.
 */
package com.melsazo.app

internal enum class OnDemandControl { PreviousEpisode, Audio, PlayPause, Subtitles, NextEpisode }

/*
 * Adapts PlaybackSource.authorizedForTv into a no-argument Boolean function that queries the
 * source on each call.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.playback.PlaybackSource

internal class AuthorizedForTvCheck(private val receiver: PlaybackSource) : () -> Boolean {
    override fun invoke(): Boolean = receiver.authorizedForTv()
}

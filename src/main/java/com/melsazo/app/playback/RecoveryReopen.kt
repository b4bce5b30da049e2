/*
 * Exposes AndroidPlayerController.reopen as a function value that takes a RecoveryRequest and
 * forwards each call unchanged.
 */
package com.melsazo.app.playback

internal class RecoveryReopen(private val receiver: AndroidPlayerController) : (RecoveryRequest) -> Unit {
    override fun invoke(request: RecoveryRequest) = receiver.reopen(request)
}

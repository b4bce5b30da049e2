/*
 * Holds the backward and forward jump choices, both defaulting to Ten.
 */
package com.melsazo.app.playback

data class VodJumps(
    val backward: BackwardJump = BackwardJump.Ten,
    val forward: ForwardJump = ForwardJump.Ten,
)

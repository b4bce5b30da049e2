/*
 * Lists fixed forward jump lengths, ten to sixty, each in whole seconds.
 */
package com.melsazo.app.playback

enum class ForwardJump(val seconds: Int) {
    Ten(10),
    Fifteen(15),
    Thirty(30),
    Sixty(60),
}

/*
 * Lists fixed backward jump lengths, each carrying its length in whole seconds.
 */
package com.melsazo.app.playback

enum class BackwardJump(val seconds: Int) {
    Five(5),
    Ten(10),
    Fifteen(15),
    Thirty(30),
}

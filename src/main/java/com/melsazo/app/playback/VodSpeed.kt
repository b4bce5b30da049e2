/*
 * Playback speed choices, each carrying its rate multiplier, from 0.5 up to 2.
 */
package com.melsazo.app.playback

enum class VodSpeed(val rate: Float) {
    Half(0.5f),
    ThreeQuarters(0.75f),
    Normal(1f),
    FiveQuarters(1.25f),
    OneAndHalf(1.5f),
    Double(2f),
}

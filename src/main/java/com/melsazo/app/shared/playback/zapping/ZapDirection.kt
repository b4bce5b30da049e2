/*
 * The two step directions, Next and Previous, carried by ZapCommand.Step.
 */
package com.melsazo.app.shared.playback.zapping

enum class ZapDirection {
    Next,
    Previous,
}

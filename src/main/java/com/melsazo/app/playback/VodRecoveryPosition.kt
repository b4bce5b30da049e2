/*
 * Records a playback position in milliseconds and whether it is seekable.
 */
package com.melsazo.app.playback

data class VodRecoveryPosition(val positionMs: Long, val seekable: Boolean)

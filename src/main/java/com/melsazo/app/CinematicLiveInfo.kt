/*
 * Channel details where only channelName is required and every other field defaults to null.
 */
package com.melsazo.app

data class CinematicLiveInfo(
    val channelName: String,
    val number: Int? = null,
    val now: CinematicProgramme? = null,
    val next: CinematicProgramme? = null,
    val previousChannelName: String? = null,
)

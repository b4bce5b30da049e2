/*
 * One guide entry for a channel between two instants, with a required title and an optional
 * subtitle, description and icon. As a plain class it compares by reference, and toString hides
 * the title, showing only the category count and whether an icon exists.
 */
package com.melsazo.app.shared.epg

class EpgProgramme(
    val channelId: EpgChannelId,
    val start: EpgInstant,
    val stop: EpgInstant,
    val title: EpgLocalizedText,
    val subtitle: EpgLocalizedText?,
    val description: EpgLocalizedText?,
    val categories: List<EpgLocalizedText>,
    val icon: EpgIcon?,
) {
    override fun toString(): String =
        "EpgProgramme(channelId=$channelId, start=$start, stop=$stop, title=[redacted], categories=${categories.size}, icon=${icon != null})"
}

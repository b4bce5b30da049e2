/*
 * A guide channel with localized names and an optional icon; toString shows only the name count
 * and whether an icon exists.
 */
package com.melsazo.app.shared.epg

class EpgChannel internal constructor(
    val id: EpgChannelId,
    val displayNames: List<EpgLocalizedText>,
    val icon: EpgIcon?,
) {
    override fun toString(): String =
        "EpgChannel(id=$id, displayNames=${displayNames.size}, icon=${icon != null})"
}

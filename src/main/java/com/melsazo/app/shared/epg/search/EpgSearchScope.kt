package com.melsazo.app.shared.epg.search

/** Channels to search for the given source stamp. */
class EpgSearchScope(
    val stamp: EpgSearchStamp,
    val channels: List<EpgSearchChannel>,
) {
    /** Channel membership is not exposed through the string form. */
    override fun toString(): String = "EpgSearchScope(channels=${channels.size})"
}

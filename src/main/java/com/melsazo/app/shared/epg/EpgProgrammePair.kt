/*
 * Current and next programme, either of which may be absent; toString reports only which of the
 * two are present.
 */
package com.melsazo.app.shared.epg

data class EpgProgrammePair(
    val current: EpgProgramme?,
    val next: EpgProgramme?,
) {
    override fun toString(): String = "EpgProgrammePair(current=${current != null}, next=${next != null})"
}

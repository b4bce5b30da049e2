package com.melsazo.app.shared.epg

/**
 * Now/next pair for one live channel, and either may be null.
 */
data class LiveEpgChannelUi(
    val now: NowProgrammeUi?,
    val next: NextProgrammeUi?,
) {
    // Reports only whether each programme is present.
    override fun toString(): String = "LiveEpgChannelUi(now=${now != null}, next=${next != null})"
}

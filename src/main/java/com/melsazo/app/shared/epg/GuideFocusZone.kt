/*
 * Lists the same focus targets as GuideFocusIntent except None, with no channel, programme or time
 * data.
 */
package com.melsazo.app.shared.epg

enum class GuideFocusZone {
    HeaderCategory,
    HeaderNow,
    HeaderSearch,
    HeaderBack,
    HeaderRefresh,
    Channel,
    Earlier,
    Programme,
    Empty,
    Later,
    PreviousPage,
    NextPage
}

/*
 * Names two EPG search choices: watching a channel or showing it in the guide.
 */
package com.melsazo.app

internal enum class EpgSearchAction {
    WatchChannel,
    ShowInGuide,
}

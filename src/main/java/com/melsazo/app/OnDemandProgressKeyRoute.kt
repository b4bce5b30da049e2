/*
 * Possible outcomes of routing a key: seek in a direction, consume without seeking, or pass
 * through.
 */
package com.melsazo.app

internal sealed interface OnDemandProgressKeyRoute {
    data class Seek(val direction: OnDemandSeekDirection) : OnDemandProgressKeyRoute
    data object ConsumeWithoutSeek : OnDemandProgressKeyRoute
    data object PassThrough : OnDemandProgressKeyRoute
}

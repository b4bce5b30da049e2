/*
 * Inline wrapper over an epoch-millisecond Long, printed as its raw number.
 */
package com.melsazo.app.shared.epg

@JvmInline value class EpgInstant(val epochMilliseconds: Long) {
    override fun toString(): String = "EpgInstant($epochMilliseconds)"
}

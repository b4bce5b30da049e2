/*
 * Holds a guide URL that can be read only inside useUrl and is hidden by toString. Equality uses
 * the URL, and only this module can create one.
 */
package com.melsazo.app.shared.epg

public class EpgSource private constructor(
    private val url: String,
) {
    public fun <T> useUrl(block: (String) -> T): T = block(url)

    override fun toString(): String = "EpgSource([redacted])"
    override fun equals(other: Any?): Boolean = other is EpgSource && url == other.url
    override fun hashCode(): Int = url.hashCode()

    public companion object {
        internal fun from(url: String): EpgSource = EpgSource(url)
    }
}

/*
 * Holds an icon URL that code can read only inside useUrl; toString prints a fixed placeholder,
 * while equality and hashing still compare the URL.
 */
package com.melsazo.app.shared.epg

class EpgIcon private constructor(private val url: String) {
    fun <T> useUrl(block: (String) -> T): T = block(url)

    override fun toString(): String = "EpgIcon([redacted])"

    override fun equals(other: Any?): Boolean = other is EpgIcon && url == other.url

    override fun hashCode(): Int = url.hashCode()

    companion object {
        // The only way to build an instance, since the constructor is private; it does no checking
        // of its own.
        internal fun fromValidated(url: String): EpgIcon = EpgIcon(url)
    }
}

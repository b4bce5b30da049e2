package com.melsazo.app.shared.license

// Secret material is exposed only inside [use]. Callers must not copy,
// serialize, log, or retain the encoded value.
class InstallationSecret private constructor(
    private val encoded: String,
) {
    /**
     * This is the only member that hands out the encoded value, and only for the duration of
     * block.
     */
    fun <T> use(block: (String) -> T): T = block(encoded)

    override fun toString() = "InstallationSecret([redacted])"

    companion object {
        // Accepts exactly 43 base64url characters.
        fun fromEncoded(value: String): InstallationSecret? {
            // 43 base64url characters carry 258 bits, enough for 32 bytes without padding; '=' is
            // rejected.
            if (
                value.length != 43 ||
                value.any { !(it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_') }
            ) return null
            return InstallationSecret(value)
        }
    }
}

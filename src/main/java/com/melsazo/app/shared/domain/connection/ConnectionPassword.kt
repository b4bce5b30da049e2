/*
 * Holds a password that code can read only inside a useSecret callback. It prints as "[redacted]"
 * but still compares and hashes by the secret's value.
 */
package com.melsazo.app.shared.domain.connection

class ConnectionPassword private constructor(private val secret: String) {
    fun <T> useSecret(operation: (String) -> T): T {
        return operation(secret)
    }

    override fun toString(): String {
        return "[redacted]"
    }

    override fun equals(other: Any?): Boolean {
        return other is ConnectionPassword && secret == other.secret
    }

    override fun hashCode(): Int {
        return secret.hashCode()
    }

    companion object {
        /**
         * Accepts any string, blank or padded with spaces, because the validator checks blankness
         * before calling this.
         */
        fun from(value: String): ConnectionPassword {
            return ConnectionPassword(value)
        }
    }
}

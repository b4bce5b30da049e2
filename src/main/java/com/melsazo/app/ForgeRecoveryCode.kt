package com.melsazo.app

/** Opaque recovery-key text. It cannot render accidentally from lifecycle logs or dumps. */
class ForgeRecoveryCode(private val value: String) {
    /** Call only where the code must be shown or dispatched for save/print. */
    fun reveal(): String = value
    /**
     * String templates and logging print this placeholder, never the stored value.
     */
    override fun toString(): String = "ForgeRecoveryCode([redacted])"
}

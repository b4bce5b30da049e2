package com.melsazo.app

// Wall clock handed to the flow's time-dependent calls.
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall time, so changing the device clock moves when a LockedOut error expires.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

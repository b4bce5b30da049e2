/*
 * Suspending read and save of one trusted-time anchor; read's result is nullable.
 */
package com.melsazo.app.shared.license

interface TrustedTimeStore {
    suspend fun read(): TrustedTimeAnchor?

    suspend fun save(anchor: TrustedTimeAnchor)
}

/*
 * Supplies the latest update manifest through a suspending fetch.
 */
package com.melsazo.app.shared.updates

interface UpdateSource {
    suspend fun fetch(): UpdateManifest
}

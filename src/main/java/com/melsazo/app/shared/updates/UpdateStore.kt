/*
 * Persists the update cache, recording valid checks with their manifest and deferred prompts.
 */
package com.melsazo.app.shared.updates

interface UpdateStore {
    suspend fun read(): UpdateCache
    suspend fun saveValid(manifest: UpdateManifest, checkedAt: Long)
    suspend fun saveLater(versionCode: Int, promptedAt: Long)
}

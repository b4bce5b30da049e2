/*
 * Captures a session and version code; each run() calls updateCoordinator.later with that code.
 */
package com.melsazo.app

private class LaterUpdateAction(
    private val session: TvAppSession,
    private val versionCode: Int,
) {
    suspend fun run() {
        session.updateCoordinator.later(versionCode)
    }
}

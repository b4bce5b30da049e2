/*
 * Contract for probing an M3U or Xtream connection profile, suspending until a result is ready.
 */
package com.melsazo.app.shared.network

import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

interface ConnectionChecker {
    suspend fun checkM3u(profile: M3uConnectionProfile): ConnectionCheckResult

    suspend fun checkXtream(profile: XtreamConnectionProfile): ConnectionCheckResult
}

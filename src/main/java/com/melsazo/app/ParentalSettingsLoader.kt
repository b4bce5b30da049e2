/*
 * Fetches parental settings for a connection and writes them into Compose state, using an
 * Unavailable status when the fetch fails.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalStatus
import java.util.concurrent.CancellationException

internal suspend fun loadParentalSettings(
    gateway: ForgeParentalGateway,
    connectionId: ConnectionId,
    state: MutableState<ParentalSettings>,
) {
    val settings = try {
        gateway.settings(connectionId)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as unavailable.
        throw e
    } catch (e: Exception) {
        // Other failures still write to state, so the UI shows Unavailable instead of keeping
        // earlier settings.
        ParentalSettings(ParentalStatus.Unavailable)
    }
    state.value = settings
}

/*
 * Passes one parental request for a connection to the gateway and returns its outcome as is.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId

internal suspend fun executeParentalRequest(
    gateway: ForgeParentalGateway,
    connectionId: ConnectionId,
    request: ForgeParentalRequest,
): ForgeParentalOutcome = gateway.execute(
    connectionId,
    request,
)

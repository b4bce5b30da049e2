package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalStatus

// Composable dialogs for verifying, setting up and recovering parental controls,
// which delegate to the shared flow dialog.

private val PanelWidth = 880.dp
private val RightColumnWidth = 300.dp

@Composable
internal fun ForgeParentalPinDialog(
    connectionId: ConnectionId,
    connectionName: String,
    status: ParentalStatus,
    verify: suspend (String) -> ForgeParentalOutcome,
    onAuthenticated: () -> Unit,
    onCancel: () -> Unit,
    title: String? = null,
    message: String? = null,
    onRecover: (() -> Unit)? = null,
) {
    // Without enabled controls there is no PIN to check, so the status dialog is shown, and
    // closing it counts as cancel.
    if (status != ParentalStatus.Enabled) {
        ForgeParentalStatusDialog(
            connectionName = connectionName,
            status = status,
            onClose = onCancel,
        )
        return
    }

    // Read through this State so the remembered lambda always calls the newest verify without
    // being rebuilt on each recomposition.
    val latestVerify = rememberUpdatedState(verify)
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(latestVerify) {
            { request ->
                if (request !is ForgeParentalRequest.Verify) {
                    // Only Verify requests carry a PIN here; any other request kind gets
                    // InvalidInput instead of reaching verify.
                    ForgeParentalOutcome.InvalidInput
                } else {
                    latestVerify.value(request.pin)
                }
            }
        }
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Verify,
        connectionId = connectionId,
        connectionName = connectionName,
        verify = onRequest,
        onAuthenticated = onAuthenticated,
        onCancel = onCancel,
        titleOverride = title,
        messageOverride = message,
        onRecover = onRecover,
    )
}

@Composable
internal fun ForgeParentalSetupDialog(
    connectionId: ConnectionId,
    connectionName: String,
    gateway: ForgeParentalGateway,
    onEnabled: () -> Unit,
    onCancel: () -> Unit,
) {
    // Rebuilt when the gateway or connection changes, so requests are never sent for a previous
    // connection.
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(gateway, connectionId) {
            { request -> gateway.execute(connectionId, request) }
        }
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Setup,
        connectionId = connectionId,
        connectionName = connectionName,
        verify = onRequest,
        onAuthenticated = onEnabled,
        onCancel = onCancel,
    )
}

@Composable
internal fun ForgeParentalRecoveryDialog(
    connectionId: ConnectionId,
    connectionName: String,
    gateway: ForgeParentalGateway,
    onRecovered: () -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed like setup; every recovery request is executed against this connectionId.
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(gateway, connectionId) {
            { request -> gateway.execute(connectionId, request) }
        }
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Recover,
        connectionId = connectionId,
        connectionName = connectionName,
        verify = onRequest,
        onAuthenticated = onRecovered,
        onCancel = onCancel,
    )
}

package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.data.connection.CredentialTestResult
import com.melsazo.app.shared.presentation.connection.ConnectionRow

/**
 * Rows keep their order, and any row whose id is in syncingIds is marked busy. A flag that is
 * already set is never cleared here.
 */
private fun connectionRowsWithWarmState(
    rows: List<ConnectionRow>,
    syncingIds: Set<String>,
): List<ConnectionRow> = rows.map { row -> if (row.id in syncingIds) row.copy(operationInProgress = true) else row }

/**
 * Only a successful test yields a captured URL, rebuilt from the structured Xtream fields; any other
 * result is reported as an error with nothing captured.
 */
private fun harvestFromTest(result: com.melsazo.app.shared.data.connection.CredentialTestResult): TestHarvest {
    val msgRes =
        when (result) {
            is CredentialTestResult.Success -> R.string.conn_test_success
            is CredentialTestResult.InvalidCredentials -> R.string.conn_test_invalid
            is CredentialTestResult.Unsupported -> R.string.conn_test_unsupported
            is CredentialTestResult.Unreachable -> R.string.conn_test_unreachable
        }
    val captured =
        when (result) {
            // Structured credentials → rebuild the canonical authenticated XC URL for auto-capture.
            is CredentialTestResult.Success -> io.ufo.player.core.model.XtreamCredentials(result.serverUrl, result.username, result.password).toPlayerEndpointUrl()
            else -> null
        }
    // Only Success counts as a non-error, the same rule used for capture. So a non-null captured
    // URL always comes with isError false.
    return TestHarvest(msgRes, isError = result !is CredentialTestResult.Success, captured = captured)
}

/** Fields pre-populated from autofill or server-URL autodetect. */
data class ResolvedConnectionDetails(
    val serverUrl: String? = null,
    val username: String? = null,
    val password: String? = null,
)

enum class ConnectionsEntryPoint { First, Add, AutoCapture, Existing }

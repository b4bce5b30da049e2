package com.melsazo.app

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionRow

private const val CONNECTION_FORM_TYPE_SUMMARY_HEIGHT_DP = 54
private const val CONNECTION_FORM_VERTICAL_SPACING_DP = 7
private const val CONNECTION_FORM_ACTION_HEIGHT_DP = 36

internal fun connectionTypeLabel(type: ConnectionType): String =
    when (type) {
        ConnectionType.Xtream -> "Xtream"
        ConnectionType.M3u -> "M3U"
    }

/**
 * The form height calculation uses this list's size, so adding a field here also grows that
 * height.
 */
internal fun connectionFormFieldOrder(
    type: ConnectionType,
): List<ConnectionFormFieldTarget> =
    when (type) {
        ConnectionType.Xtream ->
            listOf(
                ConnectionFormFieldTarget.DisplayName,
                ConnectionFormFieldTarget.ServerUrl,
                ConnectionFormFieldTarget.Username,
                ConnectionFormFieldTarget.Password,
                ConnectionFormFieldTarget.EpgUrl,
            )
        ConnectionType.M3u ->
            listOf(
                ConnectionFormFieldTarget.DisplayName,
                ConnectionFormFieldTarget.PlaylistUrl,
                ConnectionFormFieldTarget.EpgUrl,
            )
    }

internal fun connectionFormNormalContentHeightDp(type: ConnectionType): Int {
    val fieldCount = connectionFormFieldOrder(type).size
    // Assumes each field is 48 dp tall. The fieldCount + 1 spacings sit between the summary, each
    // field and the action. Example: Xtream has 5 fields, so 54 + 7*6 + 240 + 36 = 372 dp; M3U has
    // 3, so 54 + 28 + 144 + 36 = 262 dp.
    val fieldsHeight = fieldCount * 48
    val contentSpacingsCount = fieldCount + 1
    return CONNECTION_FORM_TYPE_SUMMARY_HEIGHT_DP +
        CONNECTION_FORM_VERTICAL_SPACING_DP * contentSpacingsCount +
        fieldsHeight +
        CONNECTION_FORM_ACTION_HEIGHT_DP
}

// Prefers the row after the removed one, then the one before it.
internal fun connectionFallbackAfterRemoval(
    rows: List<ConnectionRow>,
    removedId: ConnectionId,
): ConnectionId? {
    val removedIndex = rows.indexOfFirst { it.id == removedId }
    // An id that is not in rows falls back to the first row, or null when rows is empty.
    if (removedIndex < 0) {
        return rows.firstOrNull()?.id
    }
    // Removing the only row yields null.
    return rows.getOrNull(removedIndex + 1)?.id
        ?: rows.getOrNull(removedIndex - 1)?.id
}

/**
 * Tries preferred, then selected, then the first available id, using each only if it is still
 * listed. Returns null only when availableIds is empty.
 */
internal fun resolveConnectionFocusId(
    preferredId: ConnectionId?,
    selectedId: ConnectionId?,
    availableIds: List<ConnectionId>,
): ConnectionId? =
    preferredId
        ?.takeIf { it in availableIds }
        ?: selectedId
            ?.takeIf { it in availableIds }
        ?: availableIds.firstOrNull()

@Composable
fun ForgeConnectionsLoading(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ConnectionsScaffold(
        modifier = modifier,
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_loading),
        onBack = onBack,
    ) {
        CircularProgressIndicator(color = PlatinumAccent)
    }
}

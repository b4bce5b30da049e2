package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * 3,000 ms, that is 3 seconds.
 */
private const val FeedbackMs = 3_000L

private val IndexWidth = 236.dp

private val RowHeight = 46.dp

private val RowPadding = 12.dp

private val GlyphSlot = 18.dp

private val GlyphGap = 12.dp

@Composable
fun ForgeParentalLockManager(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType,
    initialSources: List<ForgeCategoryManagerSource>,
    gateway: ForgeParentalGateway,
    preferences: ForgeCategoryPreferencesGateway,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on the connection discards everything remembered below when the connection changes,
    // so lock state and loaded sources from one connection never carry into another.
    key(connectionId) {
        val general = LocalForgeGeneralPreferences.current
        // Reduce-motion comes from the general preferences in the composition, so the theme
        // follows that setting.
        ForgeTvCinematicTheme(general.reduceMotion) {
            LockManagerContent(
                connectionId = connectionId,
                connectionName = connectionName,
                connectionType = connectionType,
                initialSources = initialSources,
                gateway = gateway,
                preferences = preferences,
                load = load,
                onBack = onBack,
                modifier = modifier,
            )
        }
    }
}

package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * Expressed in milliseconds: 3_000 is three seconds.
 */
private const val FeedbackMs = 3_000L

private const val MaxAliasLength = 80

/**
 * In milliseconds, so 600 is 0.6 seconds.
 */
private const val PendingFocusTimeoutMs = 600L

private val IndexWidth = 236.dp
private val IndexRowHeight = 36.dp
private val RowHeight = 46.dp
private val RowPadding = 12.dp
private val PositionWidth = 30.dp
private val GlyphSlot = 18.dp
private val GlyphGap = 12.dp

/**
 * Cinematic category manager. Shows an empty-catalog screen when there are no sources,
 * otherwise the manager content for the given connection.
 */
@Composable
fun ForgeCinematicCategoryManager(
    connectionId: ConnectionId,
    connectionName: String,
    sources: List<ForgeCategoryManagerSource>,
    preferences: ForgeCategoryPreferencesGateway,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialCatalog: CategoryCatalog? = null,
    initialCategoryId: String? = null,
) {
    val general = LocalForgeGeneralPreferences.current
    // Both branches sit inside the theme, so the empty-catalog screen also follows the
    // reduce-motion setting.
    ForgeTvCinematicTheme(reduceMotion = general.reduceMotion) {
        // With no sources, initialCatalog and initialCategoryId are dropped; only the content
        // branch receives them.
        if (sources.isEmpty()) {
            ManagerEmptyCatalogs(connectionName, onBack, modifier)
        } else {
            CategoryManagerContent(
                connectionId,
                connectionName,
                sources,
                preferences,
                onBack,
                modifier,
                initialCatalog,
                initialCategoryId,
            )
        }
    }
}

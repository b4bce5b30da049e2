package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionId

/**
 * Shared 16:9 cover ratio, about 1.78, kept internal so other library files size covers the same
 * way.
 */
internal const val CoverAspect: Float = 16f / 9f

private const val CoverMinWidthDp: Int = 250
private const val CoverGapDp: Int = 18
/**
 * A focused cover grows by 4 percent, so a 250dp-wide cover becomes 260dp.
 */
private const val CoverFocusScale: Float = 1.04f

// Entry point of the collections library: wraps the library content in the cinematic TV theme.
@Composable
fun ForgeCinematicCollectionsLibrary(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType?,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    onOpenCollection: (CollectionId) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialCollectionId: CollectionId? = null,
) {
    val prefs = LocalForgeGeneralPreferences.current
    // The theme takes the user's reduce-motion preference, so animations inside follow that
    // setting.
    ForgeTvCinematicTheme(reduceMotion = prefs.reduceMotion) {
        CollectionsLibraryContent(
            connectionId = connectionId,
            connectionName = connectionName,
            connectionType = connectionType,
            gateway = gateway,
            catalog = catalog,
            onOpenCollection = onOpenCollection,
            onBack = onBack,
            modifier = modifier,
            initialCollectionId = initialCollectionId,
        )
    }
}

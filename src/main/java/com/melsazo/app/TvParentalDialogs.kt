/*
 * Compose UI for TV parental controls: a padlock glyph shown beside locked categories, and an
 * administration flow for one connection. The padlock reads its settings from a composition local,
 * so it draws nothing unless a parent provides them. The administration flow first loads the
 * connection's parental status, then, unless the status is unconfigured or disabled, requires a
 * PIN before showing the control dialog; recovery can be entered from the PIN dialog. A snapshot
 * of control.changes taken on entry is compared on each PIN step, so a session change cancels the
 * attempt.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalStatus
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository

internal const val TvParentalActivationAvailable = true

/** Parental settings for TV category padlocks; null when none are provided. */
val LocalTvParentalSettings: ProvidableCompositionLocal<ParentalSettings?> = compositionLocalOf<ParentalSettings?> { null }

@Composable
internal fun TvCategoryPadlock(
    catalog: CategoryCatalog,
    id: String,
    tint: Color,
) {
    // Without provided settings, no padlock is drawn.
    val settings = LocalTvParentalSettings.current ?: return
    // A catalog with no entry in lockedCategories counts as an empty set, so its categories show
    // no padlock.
    if (id in settings.lockedCategories[catalog].orEmpty()) {
        val label = stringResource(
            if (settings.isUnlocked) R.string.parental_lock_tag_unlocked
            else R.string.parental_lock_tag_locked,
        )
        // Announce the lock state to accessibility services.
        ForgeGlyphPadlock(
            settings.isUnlocked,
            tint,
            modifier = Modifier.semantics { contentDescription = label },
        )
    }
}

@Composable
internal fun TvParentalAdministration(
    route: ForgeParentalControlRoute,
    control: ParentalControl,
    preferences: CategoryPreferencesRepository,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource?,
    close: () -> Unit,
) {
    // Keying on the connection id discards all remembered state, including authorization, when the
    // route switches to another connection.
    key(route.connectionId) {
        val id = route.connectionId
        val parentalGateway = remember(control) { forgeParentalGateway(control) }
        val managerGateway = remember(preferences) { forgeCategoryPreferencesGateway(preferences) }
        var recovering by remember { mutableStateOf(false) }
        var authorized by remember { mutableStateOf(false) }
        // Captured once per connection key and compared later, so a change after entry invalidates
        // this session.
        val session = remember { control.changes.value }
        var status by remember { mutableStateOf<ParentalStatus?>(null) }
        // Status stays null until this load finishes.
        LaunchedEffect(id) {
            status = control.settings(id).status
        }
        when {
            // Recovery takes precedence over every other state, and both of its outcomes close the
            // flow.
            recovering -> ForgeParentalRecoveryDialog(
                connectionId = id,
                connectionName = route.connectionName,
                gateway = parentalGateway,
                onRecovered = close,
                onCancel = close,
            )

            // Nothing is shown while the status is still loading.
            status == null -> Unit

            // Unconfigured and Disabled skip the PIN; for example, a Disabled status with
            // authorized still false falls to the control dialog.
            !authorized && status != ParentalStatus.Unconfigured && status != ParentalStatus.Disabled ->
                ForgeParentalPinDialog(
                    connectionId = id,
                    connectionName = route.connectionName,
                    status = checkNotNull(status),
                    verify = { pin ->
                        // A changed session invalidates this administrative attempt.
                        if (control.changes.value != session) {
                            // verifyAdmin is not called once the session has changed.
                            ForgeParentalOutcome.SecurityUnavailable
                        } else {
                            forgeParentalOutcome(
                                control.verifyAdmin(id, pin),
                            )
                        }
                    },
                    onAuthenticated = {
                        if (control.changes.value != session) {
                            // A session change between verification and this callback closes the
                            // flow instead of granting access.
                            close()
                        } else {
                            authorized = true
                        }
                    },
                    onCancel = close,
                    onRecover = { recovering = true },
                )

            else -> ForgeParentalControlDialog(
                route = route,
                gateway = parentalGateway,
                preferences = managerGateway,
                load = load,
                onBack = close,
            )
        }
    }
}

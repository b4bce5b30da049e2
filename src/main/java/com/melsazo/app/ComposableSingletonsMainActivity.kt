package com.melsazo.app

import androidx.compose.runtime.Composable
import com.melsazo.app.shared.license.LicensingGateState

object `ComposableSingletons$MainActivityKt` {
    // Home content shown behind the licensing gate; intentionally empty
    internal val `lambda$669805861`: @Composable (LicenseHomePresentation) -> Unit = { _: LicenseHomePresentation ->
    }

    /**
     * Gate state is fixed to InvalidEntitlement, and both middle arguments are passed as null.
     */
    internal val `lambda$_603070905`: @Composable () -> Unit = {
        LicensingGate(LicensingGateState.InvalidEntitlement, null, null) {
            `lambda$669805861`(it)
        }
    }
}

/**
 * What MainActivity shows when no entitlement verifier can be built: the gate held at
 * InvalidEntitlement, with no button and empty content. It never opens the app. Handed to
 * setContent as it is, since a lambda there would make the compiler generate a second
 * ComposableSingletons class for MainActivity.kt.
 */
internal val ForgeTvApp: @Composable () -> Unit = `ComposableSingletons$MainActivityKt`.`lambda$_603070905`

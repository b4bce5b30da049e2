/*
 * Reads parental settings for the current session's connection into a produceState scope. When the
 * session has no connection, null is produced instead.
 */
package com.melsazo.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalSettings

internal class ParentalSettingsProducer(
    private val parentalSession: State<ParentalControl.Session>,
    private val parental: ParentalCatalogAccess,
) : suspend (ProduceStateScope<ParentalSettings?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<ParentalSettings?>) {
        val connectionId = parentalSession.value.connectionId
        // The session value is read once per invocation, so later session changes need another
        // run.
        scope.value = connectionId?.let { parental.control.settings(it) }
    }
}

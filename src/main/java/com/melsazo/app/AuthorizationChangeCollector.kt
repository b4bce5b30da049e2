/*
 * Each Unit collected from a flow triggers the session player controller's authorization-change
 * stop check.
 */
package com.melsazo.app

import kotlinx.coroutines.flow.FlowCollector

private class AuthorizationChangeCollector<T>(private val session: TvAppSession) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        session.playerController.stopIfAuthorizationChanged()
    }
}

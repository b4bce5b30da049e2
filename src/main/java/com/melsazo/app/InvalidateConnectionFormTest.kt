/*
 * Adapts presenter.invalidateFormTest into a no-argument callback that can be passed as a plain
 * function.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.connection.ConnectionPresenter

private class InvalidateConnectionFormTest(
    private val presenter: ConnectionPresenter
) : () -> Unit {
    override fun invoke() = presenter.invalidateFormTest()
}

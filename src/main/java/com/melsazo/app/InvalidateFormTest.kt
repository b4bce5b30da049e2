/*
 * Wraps the presenter's form-test invalidation as a no-argument function object.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.connection.ConnectionPresenter

internal class InvalidateFormTest(
    private val presenter: ConnectionPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.invalidateFormTest()
    }
}

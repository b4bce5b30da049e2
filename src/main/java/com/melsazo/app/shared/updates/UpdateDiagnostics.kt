/*
 * Single-method sink for diagnostic events, so a lambda can implement it.
 */
package com.melsazo.app.shared.updates

fun interface UpdateDiagnostics {
    fun record(event: UpdateDiagnostic)
}

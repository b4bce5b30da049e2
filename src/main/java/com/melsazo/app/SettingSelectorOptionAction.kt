/*
 * A click action that hands its fixed option to onSelect when invoked.
 */
package com.melsazo.app

internal class SettingSelectorOptionAction(
    private val onSelect: (Any?) -> Unit,
    private val option: Any?,
) : () -> Unit {
    override fun invoke() = onSelect(option)
}

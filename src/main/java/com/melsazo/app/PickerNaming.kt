/*
 * Sealed two-case choice, None or Create, keeping `when` checks exhaustive.
 */
package com.melsazo.app

internal sealed interface PickerNaming {
    data object None : PickerNaming
    data object Create : PickerNaming
}

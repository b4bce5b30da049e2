/*
 * Defines each credential flow's ordered step list and whether success must return a recovery
 * code; ForgeParentalFlow walks these steps by index and, when expectsCode is true, treats success
 * without a code as not confirmed.
 */
package com.melsazo.app

internal enum class ForgeParentalFlowKind(
    val steps: List<ForgeParentalStep>,
    val expectsCode: Boolean,
) {
    Setup(
        steps = listOf(ForgeParentalStep.NewPin, ForgeParentalStep.ConfirmNewPin),
        expectsCode = true,
    ),
    ChangePin(
        steps =
            listOf(
                ForgeParentalStep.CurrentPin,
                ForgeParentalStep.NewPin,
                ForgeParentalStep.ConfirmNewPin,
            ),
        expectsCode = false,
    ),
    Recover(
        steps =
            listOf(
                ForgeParentalStep.RecoveryCode,
                ForgeParentalStep.NewPin,
                ForgeParentalStep.ConfirmNewPin,
            ),
        expectsCode = true,
    ),
    RotateCode(
        steps = listOf(ForgeParentalStep.CurrentPin),
        expectsCode = true,
    ),
    /**
     * ConfirmIntent comes first, so the PIN step is reached only after an explicit confirmation
     * tap.
     */
    Disable(
        steps = listOf(ForgeParentalStep.ConfirmIntent, ForgeParentalStep.CurrentPin),
        expectsCode = false,
    ),
    // Produces no recovery code: the flow only consumes the PIN.
    Verify(
        steps = listOf(ForgeParentalStep.CurrentPin),
        expectsCode = false,
    ),
}

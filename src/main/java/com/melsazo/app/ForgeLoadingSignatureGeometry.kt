package com.melsazo.app

/**
 * Block geometry for the loading signature, in dp. The block height is the sum of the logo,
 * message, line and action-slot heights and the gaps between them (see [blockHeightDp]).
 */
object ForgeLoadingSignatureGeometry {
    /** Logo box height (dp). */
    const val LogoHeightDp = 61

    /** Gap between logo bottom and the loading-message row. */
    const val LogoToMessageDp = 26

    /** Height of the loading-message row (dp). */
    const val MessageHeightDp = 24

    /** Gap between the loading-message row and the loading line. */
    const val MessageToLineDp = 18

    /** Loading-line thickness (dp). */
    const val LineThicknessDp = 3

    /** Gap between the loading line and the action slot. */
    const val LineToActionDp = 30

    /** Height of the action slot. */
    const val ActionSlotHeightDp = 44

    /** Total block height: logo + gap + message + gap + line + gap + action slot = 206 dp. */
    fun blockHeightDp(): Int = LogoHeightDp + LogoToMessageDp + MessageHeightDp + MessageToLineDp +
        LineThicknessDp + LineToActionDp + ActionSlotHeightDp

    /** Scrim alpha stops. */
    const val ScrimBaseAlpha = 0.55f
    /**
     * Both values are alpha fractions and must stay within 0..1. The core stop, 0.88, is 0.33
     * denser than the base stop, 0.55. Neither feeds blockHeightDp, so changing them leaves the
     * 206 dp block height as it is.
     */
    const val ScrimCoreAlpha = 0.88f

    /** Loading line width (dp). */
    const val LineWidthDp = 220

    /** Loading message cap width (dp). */
    const val MessageMaxWidthDp = 440

    /** Logo box width (dp). */
    const val LogoWidthDp = 210

    /** Min width of the action slot (dp). */
    const val ActionMinWidthDp = 168
}

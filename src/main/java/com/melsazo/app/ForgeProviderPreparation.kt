/*
 * Pairs the per-stage preparation reports with whether cancelling is offered.
 */
package com.melsazo.app

internal data class ForgeProviderPreparation(
    val stages: List<ForgeProviderStageReport>,
    val canCancel: Boolean,
)

package com.melsazo.app

/** | Render contract for a current-account stage line. */
internal data class ForgeProviderStageReport(
    val stage: ForgeProviderStage,
    val status: ForgeStageStatus,
    val progress: ForgeLoadProgress = ForgeLoadProgress.Indeterminate,
)

package com.melsazo.app.playback

import androidx.media3.common.C
import androidx.media3.common.ColorInfo

/** Maps Media3's HDR transfer markers into compact app labels. */
fun ColorInfo.hdrTransfer(): HdrTransfer? = when (colorTransfer) {
    // Only PQ and HLG count as HDR; every other transfer yields null.
    C.COLOR_TRANSFER_ST2084 -> HdrTransfer.Pq
    C.COLOR_TRANSFER_HLG -> HdrTransfer.Hlg
    else -> null
}

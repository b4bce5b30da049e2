package com.melsazo.app

import android.util.Log

/** Logs that a collection logo has no reference to render. */
internal fun forgeCollectionLogoReferenceAbsent() {
    // Debug level under a fixed tag, so filter logcat by ForgeCollectionLogo.
    Log.d("ForgeCollectionLogo", "logo state=reference-absent")
}

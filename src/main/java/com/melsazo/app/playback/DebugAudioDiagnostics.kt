/*
 * Logs every audio event at info level under one fixed tag, evaluating details each time.
 */
package com.melsazo.app.playback

import android.util.Log

private object DebugAudioDiagnostics : AudioDiagnostics {
    override fun event(name: String, details: () -> String) {
        Log.i("ForgeAudioCaps", "$name ${details()}")
    }
}

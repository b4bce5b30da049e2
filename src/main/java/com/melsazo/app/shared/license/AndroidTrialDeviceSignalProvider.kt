/*
 * Supplies the device's Settings.Secure ANDROID_ID, passed through normalizeAndroidId, as the
 * trial signal, returning null rather than throwing when reading it fails.
 */
package com.melsazo.app.shared.license

import android.content.Context
import android.provider.Settings

class AndroidTrialDeviceSignalProvider(context: Context) : TrialDeviceSignalProvider {
    private val appContext = context.applicationContext

    override fun readForRegistration(): TrialDeviceSignal? = try {
        normalizeAndroidId(
            Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
    } catch (_: Exception) {
        null
    }
}

/*
 * Reads the device boot count from global settings on API 24 and above. It returns null on older
 * releases or when the setting cannot be read.
 */
package com.melsazo.app.shared.license

import android.content.Context
import android.os.Build
import android.provider.Settings

class AndroidLicensingBootCountProvider(context: Context) : LicensingBootCountProvider {
    private val appContext = context.applicationContext

    override fun bootCount(): Long? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT).toLong()
        } catch (_: Exception) {
            null
        }
    } else {
        null
    }
}

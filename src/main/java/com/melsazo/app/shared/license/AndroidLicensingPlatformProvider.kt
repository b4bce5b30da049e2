/*
 * Supplies the licensing platform by mapping the manufacturer reported in Build.MANUFACTURER.
 */
package com.melsazo.app.shared.license

import android.os.Build

class AndroidLicensingPlatformProvider : LicensingPlatformProvider {
    override fun platform(): LicensingPlatform = licensingPlatformForManufacturer(Build.MANUFACTURER)
}

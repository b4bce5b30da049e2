package com.melsazo.app

import com.melsazo.app.shared.license.AppVersionProvider

/**
 * Supplies the app's version name to the shared licensing module.
 */
class LicensingAppVersionProvider : AppVersionProvider {
    /**
     * This is a literal, so it changes only when this line is edited.
     */
    override fun versionName(): String = "3.0.1"
}

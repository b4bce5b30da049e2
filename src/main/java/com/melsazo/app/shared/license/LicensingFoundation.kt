/*
 * Maps a manufacturer name to a platform: Amazon, in any letter case, gives FireTv, and anything
 * else, null included, gives AndroidTv.
 */
package com.melsazo.app.shared.license

internal fun licensingPlatformForManufacturer(manufacturer: String?): LicensingPlatform =
    if (manufacturer.equals("Amazon", ignoreCase = true)) LicensingPlatform.FireTv else LicensingPlatform.AndroidTv

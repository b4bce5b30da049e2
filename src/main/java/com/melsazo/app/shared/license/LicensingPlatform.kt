/*
 * The supported TV platforms, each paired with a fixed lowercase hyphenated string value.
 */
package com.melsazo.app.shared.license

enum class LicensingPlatform(val wireValue: String) {
    FireTv("fire-tv"),
    AndroidTv("android-tv"),
}

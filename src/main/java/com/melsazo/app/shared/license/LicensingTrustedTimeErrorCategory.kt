/*
 * Two trusted-time error kinds, storage and clock, each with a lowercase label.
 */
package com.melsazo.app.shared.license

enum class LicensingTrustedTimeErrorCategory(val label: String) { Storage("storage"), Clock("clock") }

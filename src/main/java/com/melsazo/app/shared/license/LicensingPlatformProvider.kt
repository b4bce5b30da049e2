/*
 * A single-method provider of the current licensing platform, implementable as a lambda.
 */
package com.melsazo.app.shared.license

fun interface LicensingPlatformProvider {
    fun platform(): LicensingPlatform
}

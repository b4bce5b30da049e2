/*
 * Two license states a footer can show: Trial or Licensed.
 */
package com.melsazo.app

enum class LicenseFooterStatus {
    Trial,
    Licensed,
}

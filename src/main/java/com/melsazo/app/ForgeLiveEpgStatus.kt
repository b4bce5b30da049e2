/*
 * Enumerates three EPG availability states: present, still loading, or absent.
 */
package com.melsazo.app

enum class ForgeLiveEpgStatus {
    Available,
    Loading,
    None
}

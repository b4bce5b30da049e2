package com.melsazo.app

import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository

/**
 * Resets the device-wide playback preferences when [device] is set, otherwise those of the
 * account named by [accountId]. Does nothing for an account reset without an id.
 */
internal suspend fun resetPlaybackSettings(
    device: Boolean,
    repository: PlayerPreferencesRepository,
    accountId: String?,
) {
    if (device) {
        repository.resetDevice()
    } else {
        // A null accountId makes an account reset do nothing, and device settings stay untouched.
        accountId?.let { repository.resetAccount(it) }
    }
}

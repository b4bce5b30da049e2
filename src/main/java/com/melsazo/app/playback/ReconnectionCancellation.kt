/*
 * Lists the reasons a pending reconnection can be cancelled.
 */
package com.melsazo.app.playback

enum class ReconnectionCancellation {
    ChannelChanged, AccountChanged, PlayerExited, AuthorizationRevoked,
    NewMedia, PlayerBackgrounded, IncompatibleAction, UserCancelled, TransportCancelled
}

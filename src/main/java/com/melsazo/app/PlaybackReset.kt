/*
 * Two reset scopes, Device or Account, as an exhaustive enum.
 */
package com.melsazo.app

internal enum class PlaybackReset { Device, Account }

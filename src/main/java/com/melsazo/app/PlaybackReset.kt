package com.melsazo.app

/**
 * Reset scope, Device or Account; exactly two targets.
 */
private enum class PlaybackReset { Device, Account }

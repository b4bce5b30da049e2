/*
 * Wraps the ReconnectionScope that a reconnection attempt belongs to.
 */
package com.melsazo.app.playback

class ReconnectionAttempt internal constructor(val scope: ReconnectionScope)

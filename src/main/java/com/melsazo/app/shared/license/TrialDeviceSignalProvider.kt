/*
 * Returns a trial device signal for registration, or null.
 */
package com.melsazo.app.shared.license

interface TrialDeviceSignalProvider { fun readForRegistration(): TrialDeviceSignal? }

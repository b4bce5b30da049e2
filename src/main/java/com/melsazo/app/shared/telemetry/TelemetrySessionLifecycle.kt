package com.melsazo.app.shared.telemetry

/**
 * Runs [session] while the licensing gate grants access and the main activity is started.
 * A stop for a configuration change keeps the session; any other stop, or a loss of access,
 * ends it after [onEnd] has closed the running playbacks.
 */
internal class TelemetrySessionLifecycle(
    private val session: TelemetrySession,
    private val onEnd: () -> Unit,
) {
    private var accessGranted = false
    private var started = false
    private var reported: TelemetryData.LicensingResolution? = null

    /**
     * Sends [resolution] when it differs from the last one sent in this session, so the same
     * state reported again (on every start and by the state collector) is sent once.
     */
    fun resolution(accessGranted: Boolean, resolution: TelemetryData.LicensingResolution?) {
        this.accessGranted = accessGranted
        if (resolution != null && resolution != reported) {
            reported = resolution
            session.emit(resolution)
        }
        update()
    }

    fun activityStarted() {
        started = true
        update()
    }

    fun activityStopped(changingConfigurations: Boolean) {
        if (changingConfigurations) return
        started = false
        update()
    }

    private fun update() {
        if (accessGranted && started) {
            session.start()
        } else if (session.id != null) {
            onEnd()
            session.end()
            // The next session reports its licensing resolution again.
            reported = null
        }
    }
}

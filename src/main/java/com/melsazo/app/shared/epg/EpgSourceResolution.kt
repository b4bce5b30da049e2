/*
 * Result of resolving a guide source: none configured, a usable source, or a failure reason.
 */
package com.melsazo.app.shared.epg

public sealed interface EpgSourceResolution {
    public data object NotConfigured : EpgSourceResolution

    public data class Success(val source: EpgSource) : EpgSourceResolution

    public data class Failure(val error: EpgSourceError) : EpgSourceResolution
}
